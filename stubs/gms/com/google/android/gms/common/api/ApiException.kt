// Stand-in for Google Play services' ApiException (see stubs/gms/.../GoogleSignIn.kt).
package com.google.android.gms.common.api

class ApiException(val statusCode: Int) : Exception("Google sign-in failed: $statusCode")
