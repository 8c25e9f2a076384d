/*
 * Drives MyCentralManager end to end. Calls are encoded with the API's codec and sent on its
 * channels through a real engine under Robolectric, and the decoded replies are collected. Shadow
 * devices and connections play the Bluetooth stack. A test grants permissions and calls setUp,
 * then simulates the stack's answer wherever a call waits. A success for a call with no result is
 * a one-element list holding null, and a failure is a list whose first element the tests compare
 * with the exception's class name.
 */
package dev.renretec.bluetooth_low_energy_android

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import io.myedge.app.startApp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class MyCentralManagerTest {
  private val application = RuntimeEnvironment.getApplication()
  private val app = startApp()
  private val adapter = application.getSystemService(BluetoothManager::class.java)!!.adapter
  private val address = "00:11:22:33:44:55"
  private val device = adapter.getRemoteDevice(address)
  /**
   * Replies arrive through the send callback, and a call the stack has not answered leaves nothing
   * here.
   */
  private val replies = mutableListOf<Any?>()
  private val success = listOf(null)

  // Plays Dart: sends the call on the plug-in's channel through the app's engine.
  private fun call(method: String, vararg args: Any?) {
    // The API's own codec is used, so the Args classes in replies decode to objects that compare
    // equal.
    val codec = MyCentralManagerHostApi.codec
    app.flutterEngine.dartExecutor.send(
        "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostApi.$method",
        codec.encodeMessage(args.toList())) { replies += codec.decodeMessage(it) }
  }

  // Each call is answered exactly once.
  private fun reply(): Any? {
    assertEquals(1, replies.size)
    return replies.removeAt(0)
  }

  private fun error(): Any? = (reply() as List<*>)[0]

  private fun connect(): BluetoothGatt {
    shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    call("setUp")
    assertEquals(success, reply())
    call("connect", address)
    // connect stays unanswered until the shadow device reports STATE_CONNECTED.
    assertTrue(replies.isEmpty())
    shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
    assertEquals(success, reply())
    // The connection opened by this connect is the newest one on the shadow device.
    return shadowOf(device).bluetoothGatts.last()
  }

  // A service with one characteristic and its configuration descriptor, discovered through Dart.
  private fun discover(gatt: BluetoothGatt): BluetoothGattCharacteristic {
    val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    val characteristic = BluetoothGattCharacteristic(UUID.randomUUID(),
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
    val descriptor = BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
        BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE)
    characteristic.addDescriptor(descriptor)
    service.addCharacteristic(characteristic)
    shadowOf(gatt).addDiscoverableService(service)
    call("discoverServices", address)
    // The ids are the objects' own hash codes, which later calls send back to name the
    // characteristic and the descriptor.
    assertEquals(listOf(listOf(MyGattServiceArgs(service.hashCode().toLong(), service.uuid.toString(),
        listOf(MyGattCharacteristicArgs(characteristic.hashCode().toLong(), characteristic.uuid.toString(),
            listOf(MyGattDescriptorArgs(descriptor.hashCode().toLong(), descriptor.uuid.toString()))))))), reply())
    return characteristic
  }

  @Test
  fun startsAndStopsDiscovery() {
    connect()
    val scanner = shadowOf(adapter.bluetoothLeScanner)
    call("startDiscovery")
    assertEquals(success, reply())
    // One registered scan after start and none after stop shows that stopScan found the callback
    // startScan used.
    assertEquals(1, scanner.scanCallbacks.size)
    call("stopDiscovery")
    assertEquals(success, reply())
    assertTrue(scanner.scanCallbacks.isEmpty())
  }

  @Test
  fun connectsAndDisconnects() {
    val gatt = connect()
    call("disconnect", address)
    shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
    assertEquals(success, reply())
    // The connection is closed on the disconnected report, before the disconnect is answered.
    assertTrue(shadowOf(gatt).isClosed)
    // The connection is gone with it.
    call("readRSSI", address)
    assertEquals("IllegalArgumentException", error())
  }

  @Test
  fun requestsMtuAndReadsRssi() {
    val gatt = connect()
    call("requestMTU", address, 512)
    assertEquals(listOf(512), reply())
    shadowOf(gatt).setRssi(-60)
    call("readRSSI", address)
    assertEquals(listOf(-60), reply())
  }

  @Test
  fun readsAndWritesCharacteristicsAndDescriptors() {
    val gatt = connect()
    val characteristic = discover(gatt)
    val hashCode = characteristic.hashCode()
    // The read returns what the characteristic holds, here 1 and 2.
    characteristic.value = byteArrayOf(1, 2)
    call("readCharacteristic", address, hashCode)
    assertArrayEquals(byteArrayOf(1, 2), (reply() as List<*>)[0] as ByteArray)
    // Type 0 writes with response and type 1 without. The written bytes carry the type so the two
    // writes can be told apart, and after the loop the last type, no response, remains set.
    for (type in listOf(0, 1)) {
      call("writeCharacteristic", address, hashCode, byteArrayOf(3, type.toByte()), type)
      assertEquals(success, reply())
      assertArrayEquals(byteArrayOf(3, type.toByte()), shadowOf(gatt).latestWrittenBytes)
    }
    assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, characteristic.writeType)

    val descriptor = characteristic.descriptors.single()
    // Without this, the shadow refuses setCharacteristicNotification, as failuresReachDart shows.
    shadowOf(gatt).allowCharacteristicNotification(characteristic)
    for ((state, value) in listOf(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
        BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE).withIndex()) {
      // Index 0 sends 1 and expects the notification value. Index 1 sends 2 for indication, and
      // index 2 sends 0 for disable.
      call("setCharacteristicNotifyState", address, hashCode, (state + 1) % 3)
      assertEquals(success, reply())
      assertArrayEquals(value, descriptor.value)
    }

    call("writeDescriptor", address, descriptor.hashCode(), byteArrayOf(7))
    assertEquals(success, reply())
    call("readDescriptor", address, descriptor.hashCode())
    assertArrayEquals(byteArrayOf(7), (reply() as List<*>)[0] as ByteArray)
  }

  @Test
  fun setUpWithoutAnApiClearsEveryChannel() {
    // Passing null removes every handler, so no call is answered by the plug-in and each reply
    // decodes to null.
    MyCentralManagerHostApi.setUp(app.flutterEngine.dartExecutor, null)
    for (method in listOf("setUp", "startDiscovery", "stopDiscovery", "connect", "disconnect", "requestMTU",
        "readRSSI", "discoverServices", "readCharacteristic", "writeCharacteristic", "setCharacteristicNotifyState",
        "readDescriptor", "writeDescriptor")) {
      call(method)
      assertEquals(null, reply())
    }
  }

  @Test
  fun failuresReachDart() {
    shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    call("setUp")
    reply()
    // A GATT failure while connecting.
    call("connect", address)
    // A disconnected report with a non-success status ends the waiting connect as a failure.
    shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)
    assertEquals("IllegalStateException", error())

    val gatt = connect()
    val characteristic = discover(gatt)
    // Unknown addresses and hash codes, the latter as Int and as Long.
    call("requestMTU", "66:55:44:33:22:11", 512)
    assertEquals("IllegalArgumentException", error())
    // 1L shl 40 is outside the Int range, so no discovered hash code equals it.
    call("readCharacteristic", address, 1L shl 40)
    assertEquals("IllegalArgumentException", error())
    // A characteristic's hash code is not in the descriptor map.
    call("readDescriptor", address, characteristic.hashCode())
    assertEquals("IllegalArgumentException", error())
    // A request that the stack refuses at once: notification not allowed.
    call("setCharacteristicNotifyState", address, characteristic.hashCode(), 1)
    assertEquals("IllegalStateException", error())
    // A call still waiting when Dart sets up again is answered too.
    call("connect", "66:55:44:33:22:11")
    call("setUp")
    // setUp fails the waiting connect inside its own work, before answering itself, so the
    // connect's failure comes first in replies.
    assertEquals("IllegalStateException", (replies.removeAt(0) as List<*>)[0])
    assertEquals(success, reply())
  }
}
