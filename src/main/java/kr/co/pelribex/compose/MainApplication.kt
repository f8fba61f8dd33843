/*
 * Wires the app's dependencies at process start. Stored values are opened first, then Firebase is
 * started by hand. Koin starts last, with one module that builds a DataModel over a Retrofit
 * PushService and a MainViewModel factory that is handed that DataModel.
 */
package kr.co.pelribex.compose

import android.app.Application
import com.google.firebase.FirebaseApp
import kr.co.pelribex.compose.repository.DataModel
import kr.co.pelribex.compose.repository.DataModelImpl
import kr.co.pelribex.compose.repository.PushService
import kr.co.pelribex.compose.utils.AppPref
import kr.co.pelribex.compose.view.MainViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class MainApplication : Application() {

    private val appModule = module {
        // Koin creates this single on first request, so Retrofit and the base URL string are read
        // only then; the RxJava2 adapter is what lets PushService return Single.
        single<DataModel> {
            DataModelImpl(
                Retrofit.Builder()
                    .baseUrl(getString(R.string.push_server_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(PushService::class.java)
            )
        }
        // get() resolves the DataModel single, so every MainViewModel shares one PushService.
        viewModel { MainViewModel(get()) }
    }

    override fun onCreate() {
        super.onCreate()
        // Runs before startKoin and any screen, because AppPref's lateinit prefs throws if read
        // before init.
        AppPref.init(this)
        // Firebase's init provider is neither merged into the manifest here nor run by Robolectric.
        FirebaseApp.initializeApp(this)
        // Koin's global context starts once per process; AppTest calls stopKoin after each test so
        // the next Application can start it again.
        startKoin {
            androidContext(this@MainApplication)
            modules(appModule)
        }
    }
}
