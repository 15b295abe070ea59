package group.cottrell.android.forms;

import android.app.Activity;

import group.cottrell.android.forms.support.AppTest;

import org.junit.Test;

/**
 * The app's start under Robolectric, against a running replacement server (README, "Start"):
 * {@code mvn -q test -Dtest=AppStart -Dforms.server.url=http://127.0.0.1:8080}. It starts the app
 * from its launcher, as a new install, and prints the screens and the state the app reaches.
 * Not one of the tests (its name keeps it out of the suite).
 */
public class AppStart extends AppTest {

    @Override
    protected String serverUrl() {
        return System.getProperty("forms.server.url", "http://127.0.0.1:8080");
    }

    @Test
    public void start() {
        System.out.println("server: " + FormsApplication.getPrivateServerUrl());
        System.out.println("device: " + FormsApplication.deviceId());
        Activity top = launch();
        System.out.println("state: " + FormsApplication.getState());
        for (Class<?> screen : screens()) {
            System.out.println("screen: " + screen.getSimpleName());
        }
        System.out.println("showing: " + (top == null ? "nothing" : top.getTitle()));
    }
}
