/*
 * Runs DataModel calls for the main screen on RxJava and exposes their results as LiveData. Every
 * subscription goes into one CompositeDisposable, which is cleared when the ViewModel is cleared.
 * fcmTokenSave sends the token parameters on the io scheduler, switches to the main thread, and
 * publishes the server Result through fcmTokenSaveLiveData.
 */
package kr.co.pelribex.compose.view

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kr.co.pelribex.compose.model.response.ApiResponse
import kr.co.pelribex.compose.repository.DataModel

/**
 * essential viewModel
 */
class MainViewModel (
    private val model: DataModel
): ViewModel() {

    private val compositeDisposable = CompositeDisposable()
    private val TAG = "MainViewModel"
    fun addDisposable(disposable: Disposable) {
        compositeDisposable.add(disposable)
    }

    override fun onCleared() {
        // Disposing every pending subscription stops callbacks from reaching LiveData after the
        // owner is gone.
        compositeDisposable.clear()
        super.onCleared()
    }


    private val _fcmTokenSaveLiveData = MutableLiveData<ApiResponse.Result>()
    val fcmTokenSaveLiveData: LiveData<ApiResponse.Result>
        get()=_fcmTokenSaveLiveData
    fun fcmTokenSave(param: JsonObject){
        addDisposable(
            model.fcmTokenSave(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    _fcmTokenSaveLiveData.postValue(result)
                }, { error ->
                    Log.d(TAG, "response error, message : ${error.message}")
                })
        )
    }

}
