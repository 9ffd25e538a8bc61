/*
 * After the Cocos2d-x activity setup, onCreate replaces the static AdManager, builds an IAPManager
 * with this activity and keeps a VoiceRecorderManager in a static field for the game.
 */
package org.cocos2dx.cpp;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
    public static AdManager adManager;
    public static VoiceRecorderManager voicerecoderManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adManager = new AdManager();
        new IAPManager(this);
        voicerecoderManager = new VoiceRecorderManager(this);
    }
}
