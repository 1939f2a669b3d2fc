/*
 * Packages one of two AndroidAPI actions as a Kotlin Function0. The mode is set only in the
 * constructors, so payload always has the type that the matching branch casts it to.
 */
package com.lorradex.kaijubreach;

import android.net.Uri;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ApiUriSupplier implements Function0 {

    public final int mode;
    public final AndroidAPI api;
    public final String name;
    /**
     * Holds a Uri for mode 0 or an ArrayList for mode 1.
     */
    public final Object payload;

    public ApiUriSupplier(AndroidAPI api, String name, Uri payload) {
        mode = 0;
        this.api = api;
        this.name = name;
        this.payload = payload;
    }

    public ApiUriSupplier(AndroidAPI api, ArrayList list, String name) {
        mode = 1;
        this.api = api;
        payload = list;
        this.name = name;
    }

    @Override
    public final Object invoke() {
        // Mode 0 passes the name and Uri to the share chooser action. Any other mode passes the
        // list and the name, in that argument order, to the permission request action.
        switch (mode) {
            case 0: {
                Uri uri = (Uri) payload;
                AndroidAPI.shareChooserAction(api, this.name, uri);
                return Unit.INSTANCE;
            }
            default: { // case 1: requestPermissions
                ArrayList list = (ArrayList) payload;
                AndroidAPI.requestPermissionsAction(api, list, this.name);
                return Unit.INSTANCE;
            }
        }
    }
}
