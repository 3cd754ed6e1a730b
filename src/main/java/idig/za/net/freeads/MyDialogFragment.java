/*
 * Shows an alert whose title and message come from the arguments Bundle that newInstance fills.
 * Every way of closing it funnels into buttonPressed with a code, and buttonPressed forwards that
 * code to the hosting activity.
 */
package idig.za.net.freeads;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 *  Alert with a title and a message; reports OK (1), Cancel (2) and back (3) to the activity that hosts it
 */
public class MyDialogFragment extends DialogFragment {

    public interface MyInterfaceListener {
        void onButtonPressed(int buttonId);
    }

    /**
     * Keeping title and message in the arguments lets them come back when the system re-creates
     * the fragment, so construct through this method.
     */
    public static MyDialogFragment newInstance(String title, String message) {
        MyDialogFragment fragment = new MyDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() is null for a fragment made without newInstance, and this line would then
        // throw.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        buttonPressed(1);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        buttonPressed(2);
                    }
                })
                .create();
    }

    /**
     * back pressed
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Button clicks dismiss rather than cancel, so code 3 only comes from back or a cancelling
        // touch and is never sent after 1 or 2.
        super.onCancel(dialog);
        buttonPressed(3);
    }

    private void buttonPressed(int buttonId) {
        // A detached fragment has a null activity, and so does a host that lacks the interface;
        // either way the code is dropped quietly.
        if (getActivity() instanceof MyInterfaceListener) {
            ((MyInterfaceListener) getActivity()).onButtonPressed(buttonId);
        }
    }
}
