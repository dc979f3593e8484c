/*
 * Exception subclass that carries only a message, with no cause attached.
 */
package studio.garnovik.alarm

class WeatherException(message: String) : Exception(message)
