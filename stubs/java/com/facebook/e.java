// Stand-in for Facebook Login's CallbackManager (com.facebook:facebook-login is a sign-in service, not
// rebuilt): the login stand-in delivers its result directly, so no activity result is ever for it.
package com.facebook;

import android.content.Intent;

public interface e {
    /** onActivityResult */
    boolean a(int requestCode, int resultCode, Intent data);

    /** CallbackManager.Factory */
    class a_2 {
        /** create */
        public static e a() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
