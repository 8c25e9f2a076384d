package dev.renretec.bluetooth_low_energy_android

import io.flutter.embedding.engine.plugins.FlutterPlugin

/** The plug-in: puts [MyCentralManager] on the engine's channels when the app adds it. */
class BluetoothLowEnergyAndroidPlugin : FlutterPlugin {
  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    MyCentralManagerHostApi.setUp(binding.binaryMessenger, MyCentralManager(binding.applicationContext))
  }
}
