package br.com.selvevel.facial;

import br.com.selvevel.facial.stubs.FacialDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the stand-in device before each test and stops it after. */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTest {
    FacialDevice device;
    Screen screen;

    @Before
    public void startDevice() throws Exception {
        device = FacialDevice.start("admin", "segredo1");
    }

    @After
    public void stopDevice() { device.close(); }

    /** The app's client for the stand-in, by its DDNS name. */
    LocalClient client() {
        return new LocalClient(DeviceEndpoint.parse(FacialDevice.HOST, String.valueOf(device.httpPort()), false, true),
                device.user, device.password);
    }

    /** MainActivity with the stand-in saved as its device. */
    void openWithDevice() {
        screen = Screen.open();
        screen.addDevice(device, "Portaria");
    }
}
