package it.drabevan.gogojobo.fragments;

import android.support.v4.app.Fragment;

/**
 * Base of the screens hosted by MainActivity and QbChatActivity.
 */
public class GenericFragment extends Fragment {

}
