// Stand-in for Google Play services' Task (see stubs/gms/.../GoogleSignIn.kt): an already finished
// result, or the exception that getResult throws.
package com.google.android.gms.tasks

class Task<T>(private val result: T?, private val exception: Exception?) {
    fun <X : Throwable> getResult(exceptionType: Class<X>): T? {
        if (exception != null) throw exception
        return result
    }
}
