/*
 * Read-only weather snapshot holding location, temperatures, conditions, update time and source;
 * as a data class it is compared by value.
 */
package studio.garnovik.alarm

data class WeatherData(
    val city: String,
    val latitude: Double,
    val longitude: Double,
    val temp: Int,
    val min: Int,
    val max: Int,
    val description: String,
    val humidity: Int,
    val wind: Double,
    val code: Int,
    val updatedAt: Long,
    val source: String
)
