/*
 * Builds, once, the shared OkHttp client and Retrofit instance that every ApiService call goes
 * through, and exposes the generated service. The first access to service builds everything.
 * getRetrofit checks for null without a lock, while lazy's default synchronized mode guards the
 * service path.
 */
package cn.drasavia.pro.manager.net

import android.content.pm.ApplicationInfo
import cn.drasavia.pro.manager.App
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitManager {
    private var client: OkHttpClient? = null
    private var retrofit: Retrofit? = null
    val service: ApiService by lazy { getRetrofit()!!.create(ApiService::class.java) }

    internal fun getRetrofit(): Retrofit? {
        if (retrofit == null) {
            //log拦截器
            val logging = HttpLoggingInterceptor()
            // BODY logs full request and response bodies, including the form fields sent: only in a
            // debuggable build.
            logging.level = if ((App.mApp.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
            // Connect, read and write may each take up to 60 seconds before OkHttp fails with a
            // timeout, which handleException reports as a network error.
            client = OkHttpClient.Builder()
                .addInterceptor(logging)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build()
            // The api.base.url system property overrides the default; Retrofit requires the base
            // URL to end in a slash, because the endpoint paths are relative.
            retrofit = Retrofit.Builder().baseUrl(System.getProperty("api.base.url", "https://api.backend.example/"))
                .client(client!!)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
        return retrofit

    }

}
