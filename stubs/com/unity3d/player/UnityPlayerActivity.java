// Stand-in for Unity's player activity. Unity is an engine and is not rebuilt here: in the real
// app this class comes from Unity's player library and shows the game; this one is a plain
// Activity so that MainActivity can be built and run.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
