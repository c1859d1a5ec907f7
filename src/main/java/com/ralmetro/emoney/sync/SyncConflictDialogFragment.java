package com.ralmetro.emoney.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;

import com.ralmetro.emoney.R;
import com.ralmetro.util.cloud.sync.FileSync.SyncType;

/**
 * Asks which copy of the database wins a sync conflict: the cloud copy (Download) or the one on
 * the device (Upload). It is the whole content of SyncConflictActivity, which closes with it.
 */
public class SyncConflictDialogFragment extends DialogFragment {

    public interface OnSyncConflictListener {
        void onConflictResolved(SyncType syncType);
    }

    protected OnSyncConflictListener listener = null;

    /**
     * A dialog that is already shown (SyncConflictActivity calls this on every resume) is left as
     * it is. Times of 0 are unknown.
     */
    public static void show(FragmentActivity activity, long lastModifiedDevice, long lastModifiedCloud, OnSyncConflictListener listener) {
        if (activity.getSupportFragmentManager().findFragmentByTag("sync_conflict") == null) {
            SyncConflictDialogFragment fragment = new SyncConflictDialogFragment();
            Bundle args = new Bundle();
            args.putLong("lastModifiedDevice", lastModifiedDevice);
            args.putLong("lastModifiedCloud", lastModifiedCloud);
            fragment.setArguments(args);
            fragment.listener = listener;
            fragment.show(activity.getSupportFragmentManager(), "sync_conflict");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A dialog recreated by the system has lost its listener; the host then answers.
        if (listener == null && activity instanceof OnSyncConflictListener)
            listener = (OnSyncConflictListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        long lastModifiedDevice = getArguments().getLong("lastModifiedDevice");
        long lastModifiedCloud = getArguments().getLong("lastModifiedCloud");
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        String message = (lastModifiedDevice == 0 || lastModifiedCloud == 0) ? getString(R.string.message_sync_conflict) :
                getString(R.string.message_sync_conflict_times,
                        DateUtils.formatDateTime(getActivity(), lastModifiedDevice, flags),
                        DateUtils.formatDateTime(getActivity(), lastModifiedCloud, flags));

        return new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.title_sync_conflict)
                .setMessage(message)
                .setPositiveButton(R.string.button_sync_use_cloud, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(SyncType.Download);
                    }
                })
                .setNegativeButton(R.string.button_sync_use_device, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(SyncType.Upload);
                    }
                })
                .create();
    }

    protected void answer(SyncType syncType) {
        if (listener != null)
            listener.onConflictResolved(syncType);
        getActivity().finish();
    }

    /**
     * Back or a touch outside leaves the conflict unresolved.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        getActivity().finish();
    }
}
