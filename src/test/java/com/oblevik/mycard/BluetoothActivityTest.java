/*
 * Robolectric tests of the Bluetooth LE screen in both roles. setUp grants the Bluetooth
 * permissions, reports LE support, starts a stub company server and fills the identity screen,
 * from whose menu each test opens the Bluetooth activity. As peripheral the screen advertises the
 * card and answers characteristic reads in 22-byte parts; as central it scans, lists devices,
 * connects, reads each characteristic and hands the card on for import; a phone that cannot
 * advertise gets a toast.
 */
package com.oblevik.mycard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.oblevik.mycard.bluetooth.ServiceGattAttr;
import com.oblevik.mycard.ui.BTLEAdvertisingFragment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import stubs.CompanyServer;
import stubs.Phone;

/** Sharing the card over Bluetooth LE as peripheral and receiving one as central. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest {

    /**
     * Fragment tag of the progress dialog; its presence shows a step is still running.
     */
    private static final String PROGRESS = "com.oblevik.mycard.TAG_NAME";
    private CompanyServer server;
    private IdentityActivity identity;

    @Before
    public void setUp() throws Exception {
        Given.phone();
        shadowOf(Given.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf(Given.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        server = Given.server();
        identity = Given.identity(server);
        Given.fill(identity, "Jane");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Clicks the menu item and follows the started intent into a running BluetoothActivity.
     */
    private BluetoothActivity open(int menuItem) throws Exception {
        shadowOf(identity).clickMenuItem(menuItem);
        return Phone.follow(shadowOf(identity).getNextStartedActivity());
    }

    private static void idle() {
        // Runs everything posted to the main looper so posted UI updates happen before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sharingAdvertisesTheCardAndAnswersReadsWithItsValues() throws Exception {
        ((TextView) identity.findViewById(R.id.tvCompany)).setText("Trøndelag Havbruk og Fiskeri AS");
        shadowOf(identity).clickMenuItem(R.id.action_share_bluetooth);
        ActivityController<BluetoothActivity> controller = Robolectric.buildActivity(BluetoothActivity.class,
                shadowOf(identity).getNextStartedActivity()).setup();
        BluetoothActivity bluetooth = controller.get();
        Button action = bluetooth.findViewById(R.id.btn_scan_btle);
        // Opened for sharing, the one button reads Advertise; opened for receiving it reads Scan.
        assertEquals("Advertise", action.getText().toString());
        action.performClick();
        idle();

        assertEquals("Advertising started successfully, connectable", ShadowToast.getTextOfLatestToast());
        // The adapter is renamed to MyC plus the card holder's initials, and the progress dialog
        // is gone once advertising started.
        assertEquals("MyC JD", BluetoothAdapter.getDefaultAdapter().getName());
        assertNull(bluetooth.getFragmentManager().findFragmentByTag(PROGRESS));

        // The fragment's GATT server is private, so reflection reads it to drive its read callback
        // directly.
        Field field = BTLEAdvertisingFragment.class.getDeclaredField("mGattServer");
        field.setAccessible(true);
        Object fragment = bluetooth.getFragmentManager().findFragmentByTag("BTLEAdvertisingFragment");
        BluetoothGattServer gattServer = (BluetoothGattServer) field.get(fragment);
        BluetoothDevice central = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        List<String> answers = new ArrayList<>();
        for (BluetoothGattCharacteristic chara : ServiceGattAttr.getService().getCharacteristics()) {
            // A central reads 22 bytes a time, asking from the offset it has, until a part is short.
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            int part;
            do {
                // The request offset is the byte count gathered so far, so each answer continues
                // the value.
                shadowOf(gattServer).getGattServerCallback().onCharacteristicReadRequest(central, 1, value.size(), chara);
                List<byte[]> responses = shadowOf(gattServer).getResponses();
                // At most 22 bytes of the answer are kept and a shorter part ends the loop: the
                // long company name set above, 32 bytes in UTF-8, takes a read of 22 and then one
                // of the remaining 10.
                part = Math.min(22, responses.get(responses.size() - 1).length);
                value.write(responses.get(responses.size() - 1), 0, part);
            } while (part == 22);
            answers.add(value.toString(StandardCharsets.UTF_8));
        }
        // Values come back in the service's characteristic order, and the name with its non-ASCII
        // letter survives the split.
        assertEquals(List.of("Jane", "Doe", "Trøndelag Havbruk og Fiskeri AS", "Engineer", Given.EMAIL, "555-0100", "USA", "NC", "Raleigh",
                "1 Main St", "27601"), answers);
        // The first value is four bytes, so offset 5 lies past its end and the server is expected
        // to answer null.
        shadowOf(gattServer).getGattServerCallback().onCharacteristicReadRequest(central, 2, 5,
                ServiceGattAttr.getService().getCharacteristics().get(0));
        assertNull(shadowOf(gattServer).getResponses().get(shadowOf(gattServer).getResponses().size() - 1));

        // A dialog over the screen leaves it advertising; leaving it closes the GATT server, coming back opens one.
        BluetoothLeAdvertiser advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        // Pause and resume, as under a dialog, keep the one advertisement running.
        controller.pause().resume();
        assertEquals(1, shadowOf(advertiser).getAdvertisementRequestCount());
        // Stopping removes the advertisement and closes the GATT server.
        controller.pause().stop();
        assertEquals(0, shadowOf(advertiser).getAdvertisementRequestCount());
        assertTrue(shadowOf(gattServer).isClosed());
        // Restarting advertises again with a new server, which the field is read afresh to find.
        controller.restart().start().resume();
        idle();
        assertEquals(1, shadowOf(advertiser).getAdvertisementRequestCount());
        assertFalse(shadowOf((BluetoothGattServer) field.get(fragment)).isClosed());
    }

    @Test
    public void receivingScansConnectsReadsTheCardAndImportsIt() throws Exception {
        BluetoothActivity bluetooth = open(R.id.action_receive_bluetooth);
        Button action = bluetooth.findViewById(R.id.btn_scan_btle);
        assertEquals("Scan", action.getText().toString());
        action.performClick();
        idle();
        // Scanning hides the button and shows the progress dialog.
        assertEquals(View.INVISIBLE, action.getVisibility());
        assertNotNull(bluetooth.getFragmentManager().findFragmentByTag(PROGRESS));

        BluetoothDevice peer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(peer).setName("MyC LL");
        BluetoothDevice nameless = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        // The named peer is seen twice with different signal strengths and the nameless device
        // once; the list keeps one row each, the nameless one shown by address.
        scan.onLeScan(peer, -40, new byte[0]);
        scan.onLeScan(nameless, -70, new byte[0]);
        scan.onLeScan(peer, -41, new byte[0]);
        idle();
        ListView devices = bluetooth.findViewById(R.id.lv_btle_devices);
        assertEquals(2, devices.getAdapter().getCount());
        assertEquals("MyC LL", ((TextView) devices.getAdapter().getView(0, null, devices)).getText().toString());
        assertEquals("66:77:88:99:AA:BB", ((TextView) devices.getAdapter().getView(1, null, devices)).getText().toString());

        // Ten seconds of main-looper time end the scan: the callback is gone, the button is back
        // and the progress dialog closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, action.getVisibility());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertNull(bluetooth.getFragmentManager().findFragmentByTag(PROGRESS));

        // Picking the first row connects to it, which shows the progress dialog again.
        devices.performItemClick(null, 0, 0);
        idle();
        assertNotNull(bluetooth.getFragmentManager().findFragmentByTag(PROGRESS));
        // The first GATT opened on that device is the one the activity connected with.
        BluetoothGatt gatt = shadowOf(peer).getBluetoothGatts().get(0);
        BluetoothGattService card = ServiceGattAttr.getService();
        // The values go into the same service object later added as discoverable on the peer, in
        // characteristic order.
        String[] values = { "Lois", "Lane", "Daily Planet", "Reporter", "lois@planet.test", "555-0199",
                "USA", "NY", "Metropolis", "1 Main St", "10001" };
        for (int i = 0; i < values.length; i++)
            card.getCharacteristics().get(i).setValue(values[i]);
        // A successful connection closes the progress dialog.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED);
        idle();
        assertNull(bluetooth.getFragmentManager().findFragmentByTag(PROGRESS));
        // The peer shows no card service at first, then it does.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        // Discovery is asked for again once the service is added, so the activity must cope with a
        // first report that lacks it.
        shadowOf(gatt).addDiscoverableService(card);
        gatt.discoverServices();
        // Each characteristic is reported read in turn, as a peer would answer them.
        for (BluetoothGattCharacteristic chara : card.getCharacteristics())
            shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, chara, BluetoothGatt.GATT_SUCCESS);
        idle();
        ListView names = bluetooth.findViewById(android.R.id.list);
        // The details list names all 11 characteristics, the first resolved by the lookup.
        assertEquals(11, names.getAdapter().getCount());
        assertEquals("Firstname", names.getAdapter().getItem(0));

        // The activity then starts an import intent; importing it is expected to give one name row
        // and a postal row whose parts run street, city, region, postal code, country.
        Intent received = shadowOf(bluetooth).getNextStartedActivity();
        ImportVCardActivityTest.importCard(received);
        assertEquals(List.of("Lois Lane"), ImportVCardActivityTest.rows(StructuredName.CONTENT_ITEM_TYPE));
        assertEquals("1 Main St, Metropolis, NY, 10001, USA",
                ImportVCardActivityTest.rows(StructuredPostal.CONTENT_ITEM_TYPE).get(1));
    }

    @Test
    public void phoneWithoutAdvertiserSaysSo() throws Exception {
        BluetoothActivity bluetooth = open(R.id.action_share_bluetooth);
        // With the adapter off and background scanning unavailable there is no advertiser, so the
        // screen reports it and shows no progress.
        shadowOf(ServiceGattAttr.getManager(bluetooth).getAdapter()).setEnabled(false);
        shadowOf(ServiceGattAttr.getManager(bluetooth).getAdapter()).setBleScanAlwaysAvailable(false);
        bluetooth.findViewById(R.id.btn_scan_btle).performClick();
        idle();
        assertEquals(Given.app().getString(R.string.btle_advertising_not_supported), ShadowToast.getTextOfLatestToast());
        assertNull(bluetooth.getFragmentManager().findFragmentByTag(PROGRESS));
    }
}
