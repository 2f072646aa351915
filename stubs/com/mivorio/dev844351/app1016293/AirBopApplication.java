package com.mivorio.dev844351.app1016293;

import android.app.Application;

/**
 * Stand-in for the AirBop push SDK's Application base class; it adds nothing to Application.
 */
public class AirBopApplication extends Application {
}
