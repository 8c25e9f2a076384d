/*
 * Bridges Flutter to a native identity-verification screen. A method channel registered when the
 * engine is configured accepts "callKyc" calls. The string argument of each call is passed as the
 * session id to VerifyActivity, which is started in English. The Dart side gets "success" as soon
 * as the launch is requested, not when verification ends. Other method names are answered as not
 * implemented. Destroying this activity ends the whole process.
 */
package io.myedge.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;
import io.norvizo.sdk.activity.VerifyActivity;
import io.norvizo.sdk.core.VerifyLang;

public class MainActivity extends FlutterActivity {
    //定义通道常量
    private static final String CHANNEL = "io.myedge.app/kyc_native";
    /**
     * Created in configureFlutterEngine, so it is null until the engine has been configured.
     */
    private MethodChannel methodChannel;

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // Generated plugins are registered before the custom channel is created on the same binary
        // messenger.
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        //通道的逻辑
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);

        //监听Flutter端发来的消息
        methodChannel.setMethodCallHandler(
                new MethodChannel.MethodCallHandler() {
                    @Override
                    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                        //这个methodCall和result传递参与解析的key和接收返回的result
                        switch (call.method) {
                            case "callKyc":

                                //android端的具体实现
                                String collectKycParams = (String) call.arguments();

                                callKyc(collectKycParams);
                                //直接返回结果
                                result.success("success");
                                Log.d("DartCall====", "返回结果给Flutter端");
                                break;

                            default:
                                // An unknown method name makes the Dart-side invokeMethod fail
                                // with MissingPluginException.
                                result.notImplemented();
                                break;
                        }
                        Log.e("DartCall", Thread.currentThread().getName());
                    }
                }
        );
    }

    @SuppressLint("LongLogTag")
    private String callKyc(String collectKycParams) {
        Intent intent = new Intent(this, VerifyActivity.class);
        intent.putExtra("sessionId", collectKycParams);
        intent.putExtra("lang", VerifyLang.ENGLISH);
        startActivity(intent);
        Log.d("DartCall========callKyc()", "verification started");

        return "";
    }

    //添加结束代码
    @SuppressLint("LongLogTag")
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("MainActivity-edge1", "MainActivity onDestroy() , service stopped...");
        // Exits the VM with status 0 after the normal destroy steps, which also ends any Flutter
        // engine in this process.
        Runtime.getRuntime().exit(0);
    }

}
