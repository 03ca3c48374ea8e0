package com.lorleren.app.network

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Exposes one shared ApiService, built over a single OkHttp client with fixed timeouts, connection
 * retry and basic logging. It is created lazily, so the backend URL property must be set before
 * first access.
 */
object RetrofitClient {
    private const val BASE_URL = "https://api.service.example/"

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }

    /**
     * callTimeout caps the whole call, retries included, at 60 s.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(45, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .addInterceptor(loggingInterceptor)
        .build()

    val apiService: ApiService by lazy {
        // A slash is appended because Retrofit rejects base URLs without a trailing one.
        Retrofit.Builder()
            .baseUrl(System.getProperty("lorleren.backend.url")?.let { "$it/" } ?: BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
