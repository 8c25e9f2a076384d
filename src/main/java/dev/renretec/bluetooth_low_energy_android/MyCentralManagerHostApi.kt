/*
 * Exposes a Bluetooth central manager, declared as MyCentralManagerHostApi, to Dart over Flutter
 * BasicMessageChannels. The companion setUp binds one channel per interface method. Each handler
 * unpacks the positional argument list, calls the implementation, and replies with a one-element
 * list on success or with the list from wrapError on failure. Every channel shares
 * MyCentralManagerHostApiCodec, which extends StandardMessageCodec with tags 128 to 130. Those
 * tags let the service, characteristic and descriptor argument classes travel as tagged lists and
 * be rebuilt as objects on arrival. Dart calls reach an implementation once setUp has registered
 * it with a non-null api.
 */
package dev.renretec.bluetooth_low_energy_android

import android.util.Log
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Every method except stopDiscovery reports through a callback, and each call of that callback
 * sends one reply to Dart, so an implementation should complete it exactly once per request.
 */
interface MyCentralManagerHostApi {
  fun setUp(callback: (Result<Unit>) -> Unit)

  fun startDiscovery(callback: (Result<Unit>) -> Unit)

  /**
   * Runs synchronously: its handler replies as soon as it returns, and anything it throws is
   * turned into an error reply there.
   */
  fun stopDiscovery()

  fun connect(addressArgs: String, callback: (Result<Unit>) -> Unit)

  fun disconnect(addressArgs: String, callback: (Result<Unit>) -> Unit)

  /**
   * The Long given to the callback becomes the reply value; the handler passes the requested MTU
   * through without checking its range.
   */
  fun requestMTU(addressArgs: String, mtuArgs: Long, callback: (Result<Long>) -> Unit)

  fun readRSSI(addressArgs: String, callback: (Result<Long>) -> Unit)

  fun discoverServices(addressArgs: String,
      callback: (Result<List<MyGattServiceArgs>>) -> Unit)

  /**
   * hashCodeArgs picks the characteristic by a hash code; the service tree returned by
   * discoverServices carries such codes in its hashCodeArgs fields.
   */
  fun readCharacteristic(addressArgs: String, hashCodeArgs: Long,
      callback: (Result<ByteArray>) -> Unit)

  /**
   * typeNumberArgs and the stateNumberArgs below are plain numbers, so their meaning is set by the
   * implementation and the Dart caller, not by the codec.
   */
  fun writeCharacteristic(
    addressArgs: String,
    hashCodeArgs: Long,
    valueArgs: ByteArray,
    typeNumberArgs: Long,
    callback: (Result<Unit>) -> Unit
  )

  fun setCharacteristicNotifyState(
    addressArgs: String,
    hashCodeArgs: Long,
    stateNumberArgs: Long,
    callback: (Result<Unit>) -> Unit
  )

  fun readDescriptor(addressArgs: String, hashCodeArgs: Long,
      callback: (Result<ByteArray>) -> Unit)

  fun writeDescriptor(addressArgs: String, hashCodeArgs: Long,
      valueArgs: ByteArray, callback: (Result<Unit>) -> Unit)

  companion object {
    /** The codec used by MyCentralManagerHostApi. */
    val codec: MessageCodec<Any> by lazy {
      // The codec is a singleton object, so the lazy delegate only defers reaching it; every
      // channel below shares this one instance.
      MyCentralManagerHostApiCodec
    }

    // For a non-null api this registers a handler on each of the thirteen channels; for null it
    // clears each handler, which detaches the implementation from Dart.
    fun setUp(binaryMessenger: BinaryMessenger, api: MyCentralManagerHostApi?) {
      run {
        // The channel name must match the Dart side exactly, since Flutter routes messages by this
        // string; renaming it here alone would stop Dart calls from reaching this handler.
        val channel = BasicMessageChannel<Any>(
            binaryMessenger,
            "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostApi.setUp",
            codec)
        if (api != null) {
          // setUp takes no arguments, so the incoming message is ignored.
          channel.setMessageHandler { _, reply ->
            api.setUp() { result: Result<Unit> ->
              val exception = result.exceptionOrNull();
              // A failed result replies with the error list; otherwise a one-element list holding
              // null tells Dart the call succeeded with no value.
              if (exception != null) {
                reply.reply(wrapError(exception));
              } else {
                reply.reply(wrapResult(null));
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any>(
            binaryMessenger,
            "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostApi.startDiscovery",
            codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            api.startDiscovery() { result: Result<Unit> ->
              val exception = result.exceptionOrNull();
              if (exception != null) {
                reply.reply(wrapError(exception));
              } else {
                reply.reply(wrapResult(null));
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any>(
            binaryMessenger,
            "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostApi.stopDiscovery",
            codec)
        if (api != null) {
          // The call runs inside try, so a throw from stopDiscovery still produces an error reply
          // instead of escaping the handler.
          channel.setMessageHandler { _, reply ->
            var wrapped: List<Any?>
            try {
              api.stopDiscovery()
              // Same shape as wrapResult(null).
              wrapped = listOf<Any?>(null)
            } catch (exception: Throwable) {
              wrapped = wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any>(
            binaryMessenger,
            "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostApi.connect",
            codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Arguments are positional, and index 0 is the device address, matching the Dart
            // call's parameter order. The casts sit outside any try, so a wrong type throws out of
            // the handler rather than being wrapped by wrapError.
            val addressArg = args[0] as String
            api.connect(addressArg) { result: Result<Unit> ->
              val exception = result.exceptionOrNull();
              if (exception != null) {
                reply.reply(wrapError(exception));
              } else {
                reply.reply(wrapResult(null));
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any>(
            binaryMessenger,
            "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostApi.disconnect",
            codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val addressArg = args[0] as String
            api.disconnect(addressArg) { result: Result<Unit> ->
              val exception = result.exceptionOrNull();
              if (exception != null) {
                reply.reply(wrapError(exception));
              } else {
                reply.reply(wrapResult(null));
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any>(
            binaryMessenger,
            "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostApi.requestMTU",
            codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val addressArg = args[0] as String
            // StandardMessageCodec decodes an integer as Int when it fits in 32 bits and as Long
            // otherwise, so both are accepted. An MTU of 512 arrives as Int 512 and becomes 512L.
            val mtuArg = args[1].let { if (it is Int) it.toLong() else it as Long }
            api.requestMTU(addressArg, mtuArg) { result: Result<Long> ->
              val exception = result.exceptionOrNull();
              if (exception != null) {
                reply.reply(wrapError(exception));
              } else {
                // With no exception the result is a success, so getOrNull returns the Long the
                // implementation supplied.
                val data = result.getOrNull();
                reply.reply(wrapResult(data));
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any>(
            binaryMessenger,
            "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostApi.readRSSI",
            codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val addressArg = args[0] as String
            api.readRSSI(addressArg) { result: Result<Long> ->
              val exception = result.exceptionOrNull();
              if (exception != null) {
                reply.reply(wrapError(exception));
              } else {
                val data = result.getOrNull();
                reply.reply(wrapResult(data));
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any>(
            binaryMessenger,
            "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostApi.discoverServices",
            codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val addressArg = args[0] as String
            // The shared codec writes the service list and tags each service, characteristic and
            // descriptor in it, so the whole tree reaches Dart as typed objects.
            api.discoverServices(addressArg) { result: Result<List<MyGattServiceArgs>> ->
              val exception = result.exceptionOrNull();
              if (exception != null) {
                reply.reply(wrapError(exception));
              } else {
                val data = result.getOrNull();
                reply.reply(wrapResult(data));
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any>(
            binaryMessenger,
            "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostApi.readCharacteristic",
            codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val addressArg = args[0] as String
            // A hash code that fits in 32 bits arrives as Int and a larger one as Long; both end
            // as Long here.
            val hashCodeArg = args[1].let { if (it is Int) it.toLong() else it as Long }
            api.readCharacteristic(addressArg, hashCodeArg) { result: Result<ByteArray> ->
              val exception = result.exceptionOrNull();
              if (exception != null) {
                reply.reply(wrapError(exception));
              } else {
                val data = result.getOrNull();
                reply.reply(wrapResult(data));
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any>(
            binaryMessenger,
            "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostApi.writeCharacteristic",
            codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val addressArg = args[0] as String
            val hashCodeArg = args[1].let { if (it is Int) it.toLong() else it as Long }
            // StandardMessageCodec decodes a Dart Uint8List as a ByteArray, which is passed on as
            // the bytes to write.
            val valueArg = args[2] as ByteArray
            val typeNumberArg = args[3].let { if (it is Int) it.toLong() else it as Long }
            api.writeCharacteristic(addressArg, hashCodeArg, valueArg, typeNumberArg) { result: Result<Unit> ->
              val exception = result.exceptionOrNull();
              if (exception != null) {
                reply.reply(wrapError(exception));
              } else {
                reply.reply(wrapResult(null));
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any>(
            binaryMessenger,
            "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostApi.setCharacteristicNotifyState",
            codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val addressArg = args[0] as String
            val hashCodeArg = args[1].let { if (it is Int) it.toLong() else it as Long }
            // stateNumberArgs uses the same Int-or-Long widening as the other numeric arguments.
            val stateNumberArg = args[2].let { if (it is Int) it.toLong() else it as Long }
            api.setCharacteristicNotifyState(addressArg, hashCodeArg, stateNumberArg) { result: Result<Unit> ->
              val exception = result.exceptionOrNull();
              if (exception != null) {
                reply.reply(wrapError(exception));
              } else {
                reply.reply(wrapResult(null));
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any>(
            binaryMessenger,
            "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostApi.readDescriptor",
            codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val addressArg = args[0] as String
            val hashCodeArg = args[1].let { if (it is Int) it.toLong() else it as Long }
            api.readDescriptor(addressArg, hashCodeArg) { result: Result<ByteArray> ->
              val exception = result.exceptionOrNull();
              if (exception != null) {
                reply.reply(wrapError(exception));
              } else {
                val data = result.getOrNull();
                reply.reply(wrapResult(data));
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any>(
            binaryMessenger,
            "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostApi.writeDescriptor",
            codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val addressArg = args[0] as String
            val hashCodeArg = args[1].let { if (it is Int) it.toLong() else it as Long }
            val valueArg = args[2] as ByteArray
            // Like writeCharacteristic but without a write type; its callback carries no value, so
            // success replies with null.
            api.writeDescriptor(addressArg, hashCodeArg, valueArg) { result: Result<Unit> ->
              val exception = result.exceptionOrNull();
              if (exception != null) {
                reply.reply(wrapError(exception));
              } else {
                reply.reply(wrapResult(null));
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
    }
  }
}

private fun wrapResult(result: Any?): List<Any?> {
  // Success replies are a one-element list, which is how they differ from the three-element error
  // list below.
  return listOf(result)
}

// An error reply carries the exception's class name, its message and its stack trace, so that
// Dart can raise it.
private fun wrapError(exception: Throwable): List<Any?> {
  // message may be null, in which case the second slot carries null.
  return listOf(exception.javaClass.simpleName, exception.message, Log.getStackTraceString(exception))
}

// An integer may arrive as Int or Long, as the handlers above note.
private fun Any?.toLongArgs(): Long {
  // A null or any type other than Int and Long fails the cast and throws.
  return if (this is Int) this.toLong() else this as Long
}

/** A GATT descriptor, known to Dart by the hash code it passes back as hashCodeArgs. */
data class MyGattDescriptorArgs(val hashCodeArgs: Long, val uuidArgs: String) {
  companion object {
    fun fromList(list: List<Any?>): MyGattDescriptorArgs {
      // Reads fields by position, in the order toList writes them: hash code first, then UUID.
      return MyGattDescriptorArgs(list[0].toLongArgs(), list[1] as String)
    }
  }

  fun toList(): List<Any?> {
    // This order is the wire format; changing it without changing fromList and the Dart side
    // breaks decoding.
    return listOf(hashCodeArgs, uuidArgs)
  }
}

/** A GATT characteristic with its descriptors. */
data class MyGattCharacteristicArgs(
    val hashCodeArgs: Long,
    val uuidArgs: String,
    val descriptorsArgs: List<MyGattDescriptorArgs?>
) {
  companion object {
    @Suppress("UNCHECKED_CAST")
    fun fromList(list: List<Any?>): MyGattCharacteristicArgs {
      // Slot 2 already holds MyGattDescriptorArgs objects, because the codec rebuilt each tagged
      // descriptor while reading the enclosing list. The cast is unchecked, so a wrong element
      // type fails only when an element is used.
      return MyGattCharacteristicArgs(list[0].toLongArgs(), list[1] as String,
          list[2] as List<MyGattDescriptorArgs?>)
    }
  }

  fun toList(): List<Any?> {
    // descriptorsArgs stays a list of objects; the codec writes each one with tag 129 when it
    // encodes this list.
    return listOf(hashCodeArgs, uuidArgs, descriptorsArgs)
  }
}

/** A GATT service with its characteristics. */
data class MyGattServiceArgs(
    val hashCodeArgs: Long,
    val uuidArgs: String,
    val characteristicsArgs: List<MyGattCharacteristicArgs?>
) {
  companion object {
    @Suppress("UNCHECKED_CAST")
    fun fromList(list: List<Any?>): MyGattServiceArgs {
      // As with characteristics, slot 2 already holds objects the codec rebuilt from tag 128, and
      // the unchecked cast does not inspect them.
      return MyGattServiceArgs(list[0].toLongArgs(), list[1] as String,
          list[2] as List<MyGattCharacteristicArgs?>)
    }
  }

  fun toList(): List<Any?> {
    // Nesting gives a three-level tree: each service holds characteristics, each characteristic
    // holds descriptors, and the codec tags every level.
    return listOf(hashCodeArgs, uuidArgs, characteristicsArgs)
  }
}

// Writes each argument class under a type code of its own, nested ones included.
@Suppress("UNCHECKED_CAST")
private object MyCentralManagerHostApiCodec : StandardMessageCodec() {
  /**
   * StandardMessageCodec.readValue calls this after reading the tag byte; tags not listed here go
   * to the standard types.
   */
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      // For example, tag 128 is followed by an encoded list such as [7, a UUID string, a list of
      // descriptors], which readValue decodes first and fromList turns into a
      // MyGattCharacteristicArgs.
      128.toByte() -> MyGattCharacteristicArgs.fromList(readValue(buffer) as List<Any?>)
      129.toByte() -> MyGattDescriptorArgs.fromList(readValue(buffer) as List<Any?>)
      130.toByte() -> MyGattServiceArgs.fromList(readValue(buffer) as List<Any?>)
      else -> super.readValueOfType(type, buffer)
    }
  }

  /**
   * The argument classes are checked before falling back, since StandardMessageCodec rejects
   * values it does not support.
   */
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
    when (value) {
      is MyGattCharacteristicArgs -> {
        // The tag byte must come before the list and must match the one readValueOfType expects,
        // so each tag-and-class pair has to stay the same in both methods.
        stream.write(128)
        writeValue(stream, value.toList())
      }
      is MyGattDescriptorArgs -> {
        stream.write(129)
        writeValue(stream, value.toList())
      }
      is MyGattServiceArgs -> {
        stream.write(130)
        writeValue(stream, value.toList())
      }
      else -> super.writeValue(stream, value)
    }
  }
}
