/*
 * Holds the MyCard GATT schema and the static helpers that both sides of the exchange use. It
 * provides a table from lowercase UUID strings to labels, the advertisement data and settings a
 * peripheral broadcasts, and a factory for the server-side service with eleven contact
 * characteristics. It also filters MyCard services out of a discovered list and converts the
 * values read from them into vCard text built by SimpleVCard. The table is filled once when the
 * class loads and is only read afterwards.
 */
package com.oblevik.mycard.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import com.oblevik.mycard.util.SimpleVCard;
import com.oblevik.mycard.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * This class includes a table of attributes.
 *
 * This class acts as a look up service for acquiring a human readable
 * descriptions of attributes given their UUID.
 */
public final class ServiceGattAttr {
    /**
     * Kept as a string because the table is keyed by strings; it is lowercase, matching the form
     * lookup reduces its input to.
     */
    public static final String MYCARD_SERVICE_UUID = "49691154-e642-4e1d-a0f1-5eaeedfd61f6";

    public static final UUID ATTR_FIRSTNAME = UUID.fromString("1469d45c-6c08-11e5-b4e9-7831c1b7d99a");
    public static final UUID ATTR_LASTNAME = UUID.fromString("1469d498-6c08-11e5-b4ea-7831c1b7d99a");
    public static final UUID ATTR_COMPANY = UUID.fromString("1469d4ca-6c08-11e5-b4eb-7831c1b7d99a");
    public static final UUID ATTR_ROLE = UUID.fromString("1469d4fc-6c08-11e5-b4ec-7831c1b7d99a");
    public static final UUID ATTR_EMAIL = UUID.fromString("1469d51a-6c08-11e5-b4ed-7831c1b7d99a");
    public static final UUID ATTR_TELEPHONE = UUID.fromString("1469d538-6c08-11e5-b4ee-7831c1b7d99a");
    public static final UUID ATTR_COUNTRY = UUID.fromString("1469d560-6c08-11e5-b4ef-7831c1b7d99a");
    public static final UUID ATTR_STATE = UUID.fromString("1469d57e-6c08-11e5-b4f0-7831c1b7d99a");
    public static final UUID ATTR_CITY = UUID.fromString("1469d5a6-6c08-11e5-b4f1-7831c1b7d99a");
    public static final UUID ATTR_STREET = UUID.fromString("1469d5d8-6c08-11e5-b4f2-7831c1b7d99a");
    public static final UUID ATTR_POSTAL_CODE = UUID.fromString("1469d600-6c08-11e5-b4f3-7831c1b7d99a");

    /**
     * Keys are lowercase UUID strings, which is the form UUID.toString produces.
     */
    private static HashMap<String, String> attributes = new HashMap();

    static {
        attributes.put(MYCARD_SERVICE_UUID, "MyCard Service");
        // This entry has no UUID constant and no characteristic in getService, so it is used only
        // by lookup.
        attributes.put("1469d240-6c08-11e5-b4e8-7831c1b7d99a", "Fullname");
        attributes.put(ATTR_FIRSTNAME.toString(), "Firstname");
        attributes.put(ATTR_LASTNAME.toString(), "Lastname");
        attributes.put(ATTR_COMPANY.toString(), "Company");
        attributes.put(ATTR_ROLE.toString(), "Role");
        attributes.put(ATTR_EMAIL.toString(), "Email");
        attributes.put(ATTR_TELEPHONE.toString(), "Telephone");
        attributes.put(ATTR_COUNTRY.toString(), "Country");
        attributes.put(ATTR_STATE.toString(), "State");
        attributes.put(ATTR_CITY.toString(), "City");
        attributes.put(ATTR_STREET.toString(), "Street");
        attributes.put(ATTR_POSTAL_CODE.toString(), "Postal Code");
    }

    /**
     * Lookup the human readable for the specified UUID. If the UUID does
     * not exist in the table defaultName is returned.
     *
     * @param uuid An attribute's uuid
     * @param defaultName A default name in case the uuid does not exist
     * @return The human readable description of the uuid if it exists; defaultName otherwise.
     */
    public static String lookup(String uuid, String defaultName) {
        // A null uuid gives defaultName, so callers can pass an unchecked value.
        if (uuid == null) {
            return defaultName;
        }
        // Lowercasing lets an uppercase UUID string resolve the same as its lowercase form;
        // anything not in the table, malformed or not, gives defaultName.
        String lowerUUID = uuid.toLowerCase();
        return attributes.containsKey(lowerUUID) ? attributes.get(lowerUUID) : defaultName;
    }

    public static boolean isMyCardService(UUID uuid) {
        // Parses the constant on each call; a null uuid yields false, because UUID.equals returns
        // false for null.
        return UUID.fromString(MYCARD_SERVICE_UUID).equals(uuid);
    }

    public static AdvertiseData getBTLEAdvertiseData() {
        AdvertiseData.Builder advertisement = new AdvertiseData.Builder();
        // Peers scanning for this UUID can find the device; including the device name adds to the
        // size of the advertisement payload.
        advertisement.addServiceUuid(new ParcelUuid(UUID.fromString(MYCARD_SERVICE_UUID)));
        advertisement.setIncludeDeviceName(true);

        return advertisement.build();
    }

    public static AdvertiseSettings getBTLEAdvertiseSettings() {
        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
        // Connectable so that a central can open the GATT connection that GattCallback handles.
        settingsBuilder.setConnectable(true);
        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);
        // 120000 ms is two minutes, after which advertising stops on its own; the builder rejects
        // values above 180000.
        settingsBuilder.setTimeout(120000);

        return settingsBuilder.build();
    }

    public static BluetoothLeAdvertiser getAdvertiser(Context ctx) {
        BluetoothManager manager = getManager(ctx);
        BluetoothAdapter adapter = manager.getAdapter();
        // Only logs a warning and does not stop; getBluetoothLeAdvertiser can return null when
        // advertising is unavailable, so callers must check the result.
        if (!adapter.isMultipleAdvertisementSupported()) {
            Log.w("MyCard", "This device does not support MultipleAdvertisement");
        }

        return adapter.getBluetoothLeAdvertiser();
    }

    public static BluetoothManager getManager(Context ctx) {
        return (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    public static BluetoothGattService getService() {
        // Builds a new primary service on each call, with one characteristic per contact field in
        // a fixed order; no values are set here.
        BluetoothGattService myService = new BluetoothGattService(UUID.fromString(MYCARD_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);

        myService.addCharacteristic(createCharacteristic(ATTR_FIRSTNAME));
        myService.addCharacteristic(createCharacteristic(ATTR_LASTNAME));
        myService.addCharacteristic(createCharacteristic(ATTR_COMPANY));
        myService.addCharacteristic(createCharacteristic(ATTR_ROLE));
        myService.addCharacteristic(createCharacteristic(ATTR_EMAIL));
        myService.addCharacteristic(createCharacteristic(ATTR_TELEPHONE));
        myService.addCharacteristic(createCharacteristic(ATTR_COUNTRY));
        myService.addCharacteristic(createCharacteristic(ATTR_STATE));
        myService.addCharacteristic(createCharacteristic(ATTR_CITY));
        myService.addCharacteristic(createCharacteristic(ATTR_STREET));
        myService.addCharacteristic(createCharacteristic(ATTR_POSTAL_CODE));

        return myService;
    }

    public static BluetoothGattCharacteristic createCharacteristic(UUID uuid) {
        // Each characteristic has broadcast and read properties, read and write permissions, and
        // no initial value.
        return new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_BROADCAST | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    public static Collection<BluetoothGattService> filterNonMyCardServices(Collection<? extends BluetoothGattService> origServices) {
        // Keyed by UUID, so if several services share the MyCard UUID only the last one seen
        // survives; the result is the map's values view, empty when nothing matches.
        Map<UUID, BluetoothGattService> mycardServices = new HashMap<>();
        for (BluetoothGattService service : origServices) {
            if (ServiceGattAttr.isMyCardService(service.getUuid())) {
                mycardServices.put(service.getUuid(), service);
            }
        }

        return mycardServices.values();
    }

    public static String toVCardString(Map<UUID, Object> serviceValues) {
        SimpleVCard vcard = new SimpleVCard(SimpleVCard.Version.V21);

        // Name fields are written only when both parts are present. N gets the last name and then
        // the first; FN gets a space followed by the first and last names. With Jane and Doe, N
        // receives Doe then Jane.
        if (serviceValues.containsKey(ServiceGattAttr.ATTR_FIRSTNAME) && serviceValues.containsKey(ServiceGattAttr.ATTR_LASTNAME)) {
            vcard.putMulti("N", serviceValues.get(ServiceGattAttr.ATTR_LASTNAME), serviceValues.get(ServiceGattAttr.ATTR_FIRSTNAME));
            vcard.putMulti("FN", " ", new Object[]{serviceValues.get(ServiceGattAttr.ATTR_FIRSTNAME), serviceValues.get(ServiceGattAttr.ATTR_LASTNAME)});
        }

        if (serviceValues.containsKey(ServiceGattAttr.ATTR_COMPANY)) {
            vcard.put("ORG", serviceValues.get(ServiceGattAttr.ATTR_COMPANY));
        }
        if (serviceValues.containsKey(ServiceGattAttr.ATTR_EMAIL)) {
            vcard.put("EMAIL", serviceValues.get(ServiceGattAttr.ATTR_EMAIL));
        }
        if (serviceValues.containsKey(ServiceGattAttr.ATTR_ROLE)) {
            vcard.put("TITLE", serviceValues.get(ServiceGattAttr.ATTR_ROLE));
        }

        // Address parts are added in the order street, city, state, postal code, country, and
        // missing ones are skipped. A gap therefore moves later parts left instead of leaving an
        // empty slot, which changes which vCard field they land in.
        List<String> address = new ArrayList<>();
        if (serviceValues.containsKey(ServiceGattAttr.ATTR_STREET)) {
            // toString is needed because values are typed Object; a key mapped to null would fail
            // here.
            address.add(serviceValues.get(ServiceGattAttr.ATTR_STREET).toString());
        }
        if (serviceValues.containsKey(ServiceGattAttr.ATTR_CITY)) {
            address.add(serviceValues.get(ServiceGattAttr.ATTR_CITY).toString());
        }
        if (serviceValues.containsKey(ServiceGattAttr.ATTR_STATE)) {
            address.add(serviceValues.get(ServiceGattAttr.ATTR_STATE).toString());
        }
        if (serviceValues.containsKey(ServiceGattAttr.ATTR_POSTAL_CODE)) {
            address.add(serviceValues.get(ServiceGattAttr.ATTR_POSTAL_CODE).toString());
        }
        if (serviceValues.containsKey(ServiceGattAttr.ATTR_COUNTRY)) {
            address.add(serviceValues.get(ServiceGattAttr.ATTR_COUNTRY).toString());
        }
        // Written even when no address values exist, which gives just ";;". The two leading empty
        // fields are the post office box and extended address that come before the street in a
        // vCard ADR value.
        vcard.put("ADR;WORK", ";;" + StringUtil.join(";", address));
        if (serviceValues.containsKey(ServiceGattAttr.ATTR_TELEPHONE)) {
            // TEL is added only when a telephone value was read; unlike ADR, no empty field is
            // written.
            vcard.put("TEL;CELL", serviceValues.get(ServiceGattAttr.ATTR_TELEPHONE));
        }
        return vcard.toString();
    }
}
