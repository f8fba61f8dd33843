/*
 * Holds a latitude and longitude pair, both kept as strings.
 */
package kr.co.pelribex.compose.model.dto

data class LocationDetails(
    val latitude: String,
    val longitude: String
)
