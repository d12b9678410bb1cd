/*
 * Holds a MainActivity, seven strings, a LocalClient and a byte array, and implements
 * MainActivity.Done by passing them to the activity's
 * _lambda$confirmVisit$61$br_com_selvevel_facial_MainActivity method. When accept is called, the value
 * it receives is cast to String and added as the last argument, after the stored values in their
 * constructor order.
 */
package br.com.selvevel.facial;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda96 implements MainActivity.Done {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ LocalClient f$8;
    public final /* synthetic */ byte[] f$9;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda96(MainActivity mainActivity, String str, String str2, String str3, String str4, String str5, String str6, String str7, LocalClient localClient, byte[] bArr) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = str3;
        this.f$4 = str4;
        this.f$5 = str5;
        this.f$6 = str6;
        this.f$7 = str7;
        this.f$8 = localClient;
        this.f$9 = bArr;
    }

    @Override // br.com.selvevel.facial.MainActivity.Done
    public final void accept(Object obj) {
        // A value that is not a String, other than null, makes the cast throw ClassCastException
        // before the activity method runs.
        this.f$0._lambda$confirmVisit$61$br_com_selvevel_facial_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, (String) obj);
    }
}
