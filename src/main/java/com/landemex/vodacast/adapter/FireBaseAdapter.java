/*
 * Makes sure the app holds a push registration ID. A cached ID is reused while the version code
 * stored with it matches the installed one. Otherwise a Firebase instance ID token is fetched
 * asynchronously and handed to PlayServiceModelAdapter, which answers through onRegistered or
 * onSessionException. Every result that arrives reaches the IFireBaseModelCallback as true or
 * false. On success, the ID and the current version code are saved together, which lets
 * GetRegistrationId reject the ID after an app update.
 */
package com.landemex.vodacast.adapter;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.landemex.vodacast.utility.remote.model.adapter.IPlayServicesModelCallback;
import com.landemex.vodacast.utility.remote.model.adapter.PlayServiceModelAdapter;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class FireBaseAdapter implements IFirebaseModel, IPlayServicesModelCallback
{
    /**
     * Shared-preference keys for the ID and for the version code it was obtained under, written as
     * a pair in onRegistered.
     */
    public static final String PLAY_SERVICES_REGISTRATION_ID = "PLAY_SERVICES_REGISTRATION_ID";
    public static final String PLAY_SERVICES_APP_VERSION = "PLAY_SERVICES_APP_VERSION";

    /**
     * onRegistered and onSessionException call this without a null check, so it must be non-null
     * whenever registration reaches the remote call.
     */
    private IFireBaseModelCallback mListener = null;

    public FireBaseAdapter(IFireBaseModelCallback listener)
    {
        mListener = listener;
    }

    @Override
    public void register()
    {
        registerFirebase();
    }

    @Override
    public void onUpdated(String result)
    {

    }

    @Override
    public void onRegistered(String registrationId)
    {
        // Saving the version code with the ID lets GetRegistrationId discard the ID once the
        // installed version code differs.
        Preferences.SetSharedPreference(PLAY_SERVICES_REGISTRATION_ID, registrationId);
        Preferences.SetSharedPreference(PLAY_SERVICES_APP_VERSION, GetAppVersion());

        mListener.onRegistered(true);
    }

    @Override
    public void onSessionExpired()
    {
        General.Log.d();
    }

    @Override
    public void onSessionException(Exception ex)
    {
        General.Log.d(ex.getMessage());

        mListener.onRegistered(false);
    }

    public static String GetRegistrationId()
    {
        // Returns the cached ID only when its stored version code equals the current one. A stored
        // "41" with version 42 installed gives "", which makes registerFirebase fetch a new token.
        String registrationId = "";

        String localAppVersion = Preferences.GetSharedPreference(PLAY_SERVICES_APP_VERSION, "");
        String applicationAppVersion = GetAppVersion();

        if (localAppVersion.equals(applicationAppVersion))
        {
            registrationId = Preferences.GetSharedPreference(PLAY_SERVICES_REGISTRATION_ID, "");
        }

        return registrationId;
    }

    /**
     * Returns the version code as text, so 42 becomes "42"; any failure in the package lookup
     * yields "" instead.
     */
    public static String GetAppVersion()
    {
        String appVersion = "";

        try
        {
            PackageInfo packageInfo = Preferences.GetContext().getPackageManager().getPackageInfo(Preferences.GetContext().getPackageName(), 0);

            appVersion = String.valueOf(packageInfo.versionCode);
        }
        catch (Exception e)
        {

        }

        return appVersion;
    }

    private void registerFirebase()
    {
        // A usable cached ID reports success at once, with no network request.
        if (TextUtils.isEmpty(GetRegistrationId()))
        {
            // An exception while starting the token request is caught here, and then no result
            // reaches the listener.
            try
            {
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
                {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task)
                    {
                        // A failed token request reports false, as a failed registration does.
                        if (!task.isSuccessful())
                        {
                            if (mListener != null)
                            {
                                mListener.onRegistered(false);
                            }
                        }
                        // Checked again, because another registration may have finished while this
                        // token request was pending; that one's cached ID then reports success.
                        else if (TextUtils.isEmpty(FireBaseAdapter.GetRegistrationId()))
                        {
                            // Passing this adapter as the callback routes the server's answer into
                            // onRegistered or onSessionException above.
                            PlayServiceModelAdapter playServicesModel = new PlayServiceModelAdapter(FireBaseAdapter.this);

                            playServicesModel.register(task.getResult().getToken());
                        }
                        else if (mListener != null)
                        {
                            mListener.onRegistered(true);
                        }
                    }
                });
            }
            catch (Exception e)
            {

            }
        }
        else
        {
            if (mListener != null)
            {
                mListener.onRegistered(true);
            }
        }
    }
}
