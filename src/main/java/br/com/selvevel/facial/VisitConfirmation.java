/*
 * Holds a visit's values from MainActivity.confirmVisit while the next free id is fetched, and
 * then opens the visit's confirmation dialog under that id through showVisitConfirmation.
 */
package br.com.selvevel.facial;

final class VisitConfirmation implements MainActivity.Done<String> {
    private final MainActivity activity;
    private final String name;
    private final String apartment;
    private final String phone;
    private final String responsible;
    private final String start;
    private final String end;
    private final String device;
    private final LocalClient client;
    private final byte[] picture;

    VisitConfirmation(MainActivity activity, String name, String apartment, String phone, String responsible, String start, String end, String device, LocalClient client, byte[] picture) {
        this.activity = activity;
        this.name = name;
        this.apartment = apartment;
        this.phone = phone;
        this.responsible = responsible;
        this.start = start;
        this.end = end;
        this.device = device;
        this.client = client;
        this.picture = picture;
    }

    @Override
    public void accept(String id) {
        activity.showVisitConfirmation(name, apartment, phone, responsible, start, end, device, client, picture, id);
    }
}
