package it.drabevan.gogojobo.fragments.first;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.drabevan.gogojobo.R;

/**
 * Asks to open the verification link sent by e-mail. It is always pushed over the e-mail login,
 * so its button goes back there.
 */
public class SignupEndFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.signup_end_fragment, container, false);
        root.findViewById(R.id.btButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        return root;
    }
}
