// Stand-in for PebbleKit Android 2's message model, which no registry here serves: only the members
// that this app calls.
package io.rebble.pebblekit2.common.model

typealias PebbleDictionary = Map<UInt, PebbleDictionaryItem>

/** One value of an AppMessage dictionary. */
sealed interface PebbleDictionaryItem {
    data class UInt32(val value: UInt) : PebbleDictionaryItem
    data class Int32(val value: Int) : PebbleDictionaryItem
    data class Text(val value: String) : PebbleDictionaryItem
    class Bytes(val value: ByteArray) : PebbleDictionaryItem
}

enum class TransmissionResult { Success, FailedWatchNacked, FailedTimeout, FailedNoPermissions }

enum class ReceiveResult { Ack, Nack }

data class WatchIdentifier(val value: String)
