/*
 * Checks and requests Android runtime permissions for an Activity through the support library's
 * ContextCompat and ActivityCompat. Most work is done by static helpers: one tests whether every
 * permission in a list is granted, two start requests, and one judges the grant array handed to
 * the result callback. The single-permission request returns a small state code, while the batch
 * request asks only for the permissions not yet granted. Every request uses the same request code,
 * so the activity's result callback cannot tell the requests apart by code. The instance methods
 * work on a permission array set through setPermissions and a map from permission to state code.
 */
package com.dradania.cassist;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PermissionManager
{

    /**
     * Request code passed with every request here; the activity's onRequestPermissionsResult
     * receives it back as requestCode.
     */
    public static final int MY_PERMISSIONS_REQUEST_PRESENTER = 0;
    /**
     * State codes 0 to 3, built by offset from PERMISSION_OK; requestPermission(Activity, String)
     * returns OK, DO or SHOW_EXPLAINATION.
     */
    private final static Integer PERMISSION_OK = 0;
    private final static Integer PERMISSION_DO = PERMISSION_OK + 1;
    private final static Integer PERMISSION_NEVER_ASK_AGAIN = PERMISSION_OK + 2;
    private final static Integer PERMISSION_SHOW_EXPLAINATION = PERMISSION_OK + 3;

    HashMap< String,Integer> mPermissionHashMap = new HashMap<>();
    String[] mPermissions = null;

    public interface OnRequestPermissionsResult
    {
        /**
         * Same parameters as the activity's permission result callback, so an implementer can
         * forward that call unchanged.
         */
        public void  onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }




    public void setPermissions(String[] permissionRequest)
    {
      mPermissions = permissionRequest;
    }


    /**
     * Requires setPermissions to be called first, since mPermissions starts as null and the loop
     * reads it directly.
     */
    public void checkPermissionStatus(Activity activity)
    {
        for(String permission: mPermissions)
        {
            int grantResult = ContextCompat.checkSelfPermission(activity, permission);
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                continue;

            }

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) )
            {


            }

        }
    }

    public void request(Activity activity)
    {


        // Starts a separate request for each entry marked PERMISSION_DO and only logs the others.
        for (Map.Entry<String, Integer> entry : mPermissionHashMap.entrySet())
        {
            String permission = entry.getKey();
            Integer result = entry.getValue();

            if (result == PERMISSION_DO) {
                // requestPermissions returns at once; the outcome arrives later in the activity's
                // result callback.
                ActivityCompat.requestPermissions(activity, new String[]{ permission}, MY_PERMISSIONS_REQUEST_PRESENTER);
            }
            else
            {
                Log.i("AWSENDER", "PermissionManager:: " + permission + " don't need to ask!!");
            }

        }





    }

    /**
     * Stops at the first permission that is not granted, so later ones are neither checked nor
     * logged. An empty array skips the loop and returns true.
     */
    public static boolean checkSelfPermissions(Activity activity, String[] permissions)
    {
        boolean allGranted = true;

        for (String p : permissions)
        {
            int res = ContextCompat.checkSelfPermission(activity,p);
            if (res != PackageManager.PERMISSION_GRANTED)
            {
                allGranted = false;
                Log.i("AWSENDER", "PermissionManager:: checkSelfPermissions " + p + " is not granted.");
                break;
            }
            else
            {
                Log.i("AWSENDER", "PermissionManager:: checkSelfPermissions " + p + " is granted.");
            }
        }
        return allGranted;
    }

    /**
     * For example, a denied permission for which the system advises a rationale returns
     * PERMISSION_SHOW_EXPLAINATION (3) and starts no request. A denied permission without that
     * advice starts a request and returns PERMISSION_DO (1). A granted one returns PERMISSION_OK
     * (0).
     */
    public static  int requestPermission(Activity activity, String permission )
    {
        int requestState = PERMISSION_OK.intValue();


        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
        {

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
            {

                // The caller should explain the permission to the user
                // before asking for it again.
                requestState = PERMISSION_SHOW_EXPLAINATION.intValue();

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(activity, new String[]{ permission }, MY_PERMISSIONS_REQUEST_PRESENTER);

                requestState = PERMISSION_DO;
            }
        }
        //
        // The permission is already granted
        //
        else
        {
            requestState = PERMISSION_OK.intValue();
        }


        return requestState;
    }


    /**
     * Collects only the permissions that are not granted and asks for all of them in one request,
     * so the user sees a single batch of dialogs.
     */
    public static  void requestPermission(Activity activity, String[] permissions)
    {
        ArrayList<String> final_permission_list = new ArrayList<>();


        for (int i =0; i< permissions.length; i++)
        {
            if (ContextCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED)
            {
                final_permission_list.add(permissions[i]);
            }
        }

        // When everything is already granted, no request is sent and the callback never fires.
        if (final_permission_list.size() > 0)
        {

            ActivityCompat.requestPermissions(activity, final_permission_list.toArray(new String[final_permission_list.size()]), MY_PERMISSIONS_REQUEST_PRESENTER);
        }




    }

    /**
     * Returns true if all given permissions are granted.
     *
     * @param grantResults The data from {@link OnRequestPermissionsResult}.
     * @return True if all given permissions are granted.
     */
    public static boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        // An explicit DENIED fails. An empty array, as delivered when the request is
        // interrupted, returns false.
        if (grantResults.length == 0) {
            return false;
        }
        // Any single DENIED value fails the whole request, whatever the other entries hold.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }




}
