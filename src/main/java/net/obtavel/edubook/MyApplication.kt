/*
 * Runs once at process start: keeps the application context in a static field and registers a
 * Calligraphy interceptor so inflated views default to the Roboto font.
 */
package net.obtavel.edubook

import android.app.Application
import android.content.Context
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        ViewPump.init(
            ViewPump.builder()
                .addInterceptor(
                    CalligraphyInterceptor(CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/RobotoRegular.ttf")
                        .setFontAttrId(R.attr.fontPath).build()
                    )
                )
                .build())
    }
    companion object {
        /**
         * Null until onCreate runs; the setter is private, so only this class assigns it.
         */
        var appContext: Context? = null
            private set
    }
}
