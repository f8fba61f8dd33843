package kr.co.pelribex.compose.repository

import com.google.gson.JsonObject
import io.reactivex.Single
import kr.co.pelribex.compose.model.response.ApiResponse
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The app's requests to its servers.
 */
interface DataModel {
    fun fcmTokenSave(param: JsonObject): Single<ApiResponse.Result>
}

/**
 * The push-registration server's API, as Retrofit calls it.
 */
interface PushService {
    @POST("fcmTokenSave")
    fun fcmTokenSave(@Body param: JsonObject): Single<ApiResponse.Result>
}

class DataModelImpl(private val service: PushService) : DataModel {
    override fun fcmTokenSave(param: JsonObject) = service.fcmTokenSave(param)
}
