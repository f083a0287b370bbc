/*
 * Builds a Retrofit implementation of ApiServices, aimed by default at the Google Maps API host.
 * apiService chains the two helpers: getOkHttpClientBuilder sets logging and timeouts on a new
 * OkHttp builder, and getRetrofitClient builds that client and adds RxJava2 call adapting plus
 * JSON and plain-text conversion. Each call makes a new client, and nothing is cached or shared
 * between calls.
 */
package com.brisalin.paki.pakitaxidriver.network

import com.brisalin.paki.pakitaxidriver.BuildConfig
import com.brisalin.paki.pakitaxidriver.connection.ApiServices
import com.google.gson.GsonBuilder

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object MapRetrofitUtil {

    /**
     * The defaults allow 15 s to connect, 90 s per read and 360 s per write, and a caller can
     * override any of them or the base URL.
     */
    fun apiService(
        baseUrl: String = "https://maps.googleapis.com/",
        connectionTimeOutInSec: Long = 15L,
        readTimeOutInSec: Long = 90L,
        writeTimeOutInSec: Long = 360L
    ): ApiServices =
        getRetrofitClient(getOkHttpClientBuilder(connectionTimeOutInSec, readTimeOutInSec, writeTimeOutInSec), baseUrl = baseUrl).create(ApiServices::class.java)

    /**
     * Retrofit rejects a baseUrl whose path does not end in a slash, so build() throws in that
     * case.
     */
    fun getRetrofitClient(okHttpClientBuilder: OkHttpClient.Builder, baseUrl : String): Retrofit {
        return Retrofit.Builder()
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
            .addConverterFactory(ScalarsConverterFactory.create())
            .client(okHttpClientBuilder.build())
            .baseUrl(baseUrl)
            .build()
    }

    fun getOkHttpClientBuilder(connectTimeoutInSec: Long, readTimeoutInSec: Long, writeTimeoutInSec: Long): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
        val interceptor = HttpLoggingInterceptor()
        // BODY logs the headers and full bodies of every request and response, in debug builds only.
        interceptor.level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        builder.addInterceptor(interceptor)
        builder.connectTimeout(connectTimeoutInSec, TimeUnit.SECONDS)
        builder.readTimeout(readTimeoutInSec, TimeUnit.SECONDS)
        builder.writeTimeout(writeTimeoutInSec, TimeUnit.SECONDS)
        return builder
    }
}
