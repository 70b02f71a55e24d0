/*
 * Stand-in for the Unity engine's SplashActivity, which enters the game. The engine is not part of
 * this repository and is not rebuilt: this plain activity only lets PrivacyActivity start it.
 */
package com.unity3d.player;

import android.app.Activity;

public class SplashActivity extends Activity {
}
