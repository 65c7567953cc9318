// Stand-in for Facebook Login's CallbackManager (com.facebook:facebook-login is a sign-in service, not
// rebuilt): the login stand-in delivers its result directly, so no activity result is ever for it.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
