// Stand-in for Google sign-in (a sign-in service that can't be had here): only the members that
// MainActivity calls. The sign-in intent is answered by whoever handles it (a test, or a person
// under Robolectric) with a result whose extras "email" and "displayName" name the chosen account.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

object GoogleSignIn {
    fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient = GoogleSignInClient(options)

    /** The account carried by the sign-in result; a result without one fails with a status code. */
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra("email")
        return if (email.isNullOrEmpty()) Task(null, ApiException(12501))
        else Task(GoogleSignInAccount(email, data.getStringExtra("displayName")), null)
    }
}

class GoogleSignInClient(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.SIGN_IN").putExtra("requestEmail", options.requestEmail)

    fun signOut() {}
}

class GoogleSignInOptions private constructor(val idToken: String?, val requestEmail: Boolean) {
    class Builder(base: GoogleSignInOptions) {
        private var idToken = base.idToken
        private var requestEmail = base.requestEmail

        fun requestIdToken(serverClientId: String) = apply { idToken = serverClientId }
        fun requestEmail() = apply { requestEmail = true }
        fun build() = GoogleSignInOptions(idToken, requestEmail)
    }

    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }
}

class GoogleSignInAccount(val email: String?, val displayName: String?)
