/*
 * Adds the Bluetooth plug-in to a Flutter engine's plug-in registry; adding it is what sets up the
 * plug-in's channels on that engine.
 */
package io.flutter.plugins;

import androidx.annotation.NonNull;

import dev.renretec.bluetooth_low_energy_android.BluetoothLowEnergyAndroidPlugin;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plug-ins with the engine.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new BluetoothLowEnergyAndroidPlugin());
    }
}
