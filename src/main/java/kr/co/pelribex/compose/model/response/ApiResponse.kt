/*
 * Groups server response types; Result carries a result code and a message.
 */
package kr.co.pelribex.compose.model.response

object ApiResponse{
    data class Result(
        var result_code: String,
        var message: String
    )

}
