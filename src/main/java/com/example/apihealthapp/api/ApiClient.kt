package com.example.apihealthapp.api

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object ApiClient {

    // The system property apihealth.baseUrl points the app at another backend (runs and tests).
    private val BASE_URL = System.getProperty("apihealth.baseUrl") ?: "https://service.example/"

    private val okHttpClient: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(90, TimeUnit.SECONDS) // Tiempo de espera para conectar
            .readTimeout(90, TimeUnit.SECONDS)    // Tiempo de espera para respuesta del servidor
            .writeTimeout(90, TimeUnit.SECONDS)
            // Interceptor que deja pasar la petición sin cambios
            .addInterceptor { chain -> chain.proceed(chain.request()) }
            .build()

    private val gson: Gson =
        GsonBuilder()
            .setLenient() // Ayuda a leer JSONs malformados
            .create()

    val instance: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(ApiService::class.java)
    }
}
