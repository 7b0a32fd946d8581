package it.drabevan.gogojobo.fragments.first;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.data.AppConfig;

/**
 * Tells that the password reset e-mail was sent. Its button and Back return to the e-mail login.
 */
public class PasswordRecoveryEndFragment extends Fragment implements AppConfig.FragmentBackListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.pwd_recovery_end_fragment, container, false);
        root.findViewById(R.id.btButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
        return root;
    }

    @Override
    public void onBack() {
        // This screen replaced the recovery start without a back-stack entry: popping that entry
        // alone would leave it on screen, so it is removed first.
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        getFragmentManager().popBackStack();
    }
}
