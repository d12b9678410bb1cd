/*
 * Builds a single-activity app for managing face-recognition access devices grouped by
 * condominium. The activity builds its whole interface in code as panels inside one scroll view,
 * and showPanel keeps exactly one of them visible. Condominiums and device profiles are held in an
 * encrypted JSON config, and resident and visit contacts in a separate encrypted book, keyed by
 * each device's data key. Most device calls go through background or execute, which set busy,
 * disable the registered controls and run the job on a single-thread worker. Their results come
 * back on the UI thread, where generation counters and visiblePanel checks drop answers that are
 * no longer current. A separate worker and handler re-check the connection every 15 seconds while
 * the activity is resumed.
 */
package br.com.selvevel.facial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MainActivity extends Activity {

    /**
     * Request codes for the picture intents. onActivityResult ignores any other code, and CAMERA
     * additionally triggers URI permission revocation and deletion of the cached camera.jpg.
     */
    private static final int PICK=10,CAMERA=11;
    /**
     * Single-thread executor used by background, execute, the portrait and TAG loaders, the TAG
     * read and photo import. Queued jobs therefore run one at a time in submission order: portrait
     * loads queued after an events query wait for anything submitted before them. onDestroy shuts
     * it down with shutdownNow.
     */
    private final ExecutorService worker=Executors.newSingleThreadExecutor();
    private ScrollView scroll;
    /**
     * Every top-level section is created once in onCreate and never rebuilt, except editorPanel,
     * which openEditor clears and refills. visiblePanel names the one currently shown, and many
     * async callbacks compare against it to decide whether their result still applies.
     */
    private LinearLayout visiblePanel,home,connection,registration,usersPanel,editorPanel,settingsMenu,condoPanel,devicesPanel,visitPanel,visitsListPanel,eventsPanel,consultMenu,actuationPanel;
    private TextView actuationTitle,doorStatus,connectionBadge,liveStreamLabel,liveStatus,condoTitle;
    private Spinner addressType,deviceProtocol,deviceCondo,eventsStatus,rtspStream;
    private EditText ip,user,password,newId;
    private TagInput newTag;
    private EditText rtspPort;
    private RtspPreview livePreview;
    private ImageButton liveAudioButton;
    private Button liveQualityButton;
    private EditText searchName,searchApartment,devicePort,equipmentName;
    private EditText visitsQuery;
    private EditText visitName,visitApartment,visitPhone,visitResponsible,visitFrom,visitTo;
    private TextView visitPhotoInfo;
    private ImageView visitPreview;
    /**
     * Prepared JPEG bytes for the visit being drafted; the same bytes are written to cache
     * visit.jpg so a recreated activity can reload them.
     */
    private byte[] visitPhoto;
    private EditText name,apartment,cellphone;
    private TextView status,photoInfo,result;
    private Button equipmentButton,lastHeaderLeft,lastHeaderSave,lastHeaderCamera,backHome,condoSelectButton;
    private Button blockUserButton,deleteUserButton;
    private LinearLayout condoRows,deviceRows,visitsRows;
    private LinearLayout eventsRows;
    private EditText eventsName,eventsApartment,eventsFrom,eventsTo;
    private LinearLayout searchResults;
    private ProgressBar workProgress;
    private ImageView preview;
    /**
     * config is the decrypted settings JSON, or null when it could not be opened, in which case
     * saving paths refuse to write. Every change copies it through toString, edits the copy, saves
     * it and only then replaces the field, so a failed save leaves the in-memory config untouched.
     * actuationProfile is a copy of the active profile taken when the actuation panel opens.
     */
    private JSONObject config,actuationProfile;
    /**
     * Live video stream index: 0 is the main (HD) stream, 1 the extra (SD) stream, as labelled in
     * startActuationVideo.
     */
    private int actuationStream=0;
    /**
     * residentStorage backs the residents book and savedSettings backs config; each is a separate
     * encrypted store.
     */
    private SecureSettings residentStorage,savedSettings;
    private SecureSettings enrollmentJournal;
    private LocalPortraits portraits;
    /**
     * Null when the stored resident data could not be read. Writers such as saveContact and
     * removeContact then throw instead of saving a new book over the existing data, and contact
     * returns an empty object.
     */
    private ResidentBook residents;
    /**
     * photo is the registration picture; editPhoto is a replacement picked in the editor, where
     * null means the portrait on the device is kept.
     */
    private byte[] photo,editPhoto;
    private ImageView editPreview;
    private TextView editPhotoInfo;
    private Button editorEditButton,editorSaveButton;
    private TagInput editorTagInput;
    private TextView editorKnownTags;
    private LinearLayout editorTagList;
    private ManagementClient.User selectedUser;
    /**
     * editorGeneration is bumped by every openEditor and context reset, and async portrait and TAG
     * loads compare their captured value against it so results for a previously opened user are
     * discarded. eventsGeneration does the same for event queries; it is volatile because
     * loadEventPortrait reads it on the worker thread.
     */
    private long editorGeneration;
    private volatile long eventsGeneration;
    /**
     * elapsedRealtime of the last accepted door command, or 0 when none was sent;
     * releaseSelectedDoor uses it for a 2.5 second cooldown.
     */
    private long lastDoorCommand;
    /**
     * loadingConnection is true only while loadEquipment fills the form, so the protocol listener
     * does not rewrite the port during a load. editorEditing says whether the editor is in edit
     * mode rather than view mode.
     */
    private boolean loadingConnection,editorEditing;
    /**
     * Last protocol position already applied to the port field; the protocol listener ignores
     * callbacks for this same position, including the one a Spinner fires after setSelection.
     */
    private int lastProtocolSelection;
    /**
     * Key under which contacts and portraits of the loaded device are filed: the profile's
     * dataKey, falling back to its ip. It is empty for an unsaved device, and then deviceKey uses
     * the typed address instead.
     */
    private String activeDeviceKey="";
    /**
     * Views that applyEditorMode enables only while the editor is in edit mode and no job is
     * running.
     */
    private final List<View> editorInputs=new ArrayList<>();
    /**
     * accessHistory holds the filtered events of the last completed query, rendered in pages by
     * appendAccessEvents.
     */
    private final List<AccessEvents.Event> accessHistory=new ArrayList<>();
    /**
     * Portrait cache keyed by "userId|name", written from the worker thread, hence the concurrent
     * map. It is cleared when a new query starts.
     */
    private final Map<String, byte[]> eventPhotos=new ConcurrentHashMap<>();
    /**
     * Keys whose portrait lookup produced nothing, so later rows for the same person do not ask
     * the device again during one query.
     */
    private final Set<String> missingEventPhotos=ConcurrentHashMap.newKeySet();
    private String eventsDevice="";
    /**
     * Number of accessHistory entries already rendered; each appendAccessEvents call adds up to 30
     * more.
     */
    private int eventsShown;
    /**
     * The client and device key of the query whose events are shown. Portrait loads use these
     * rather than the form, so they address the same device as the listed events even if the form
     * changes.
     */
    private LocalClient eventsClient;
    /**
     * Condo ids parallel to the entries of the deviceCondo spinner: the spinner position indexes
     * this list.
     */
    private final List<String> deviceCondoIds=new ArrayList<>();
    /**
     * Id of the profile loaded in the connection form; empty means saveEquipment creates a new
     * profile with a random UUID.
     */
    private String editingEquipmentId="";
    /**
     * photoForEdit and photoForVisit are set by choosePhoto and read back in onActivityResult to
     * route the picture. busy marks a running job. resumed mirrors the activity's resume state.
     * checkingConnection keeps a second connection check from starting while one is running.
     */
    private boolean photoForEdit=false, photoForVisit=false, busy, resumed, checkingConnection;
    /**
     * Non-null while the device web panel dialog is open; openTagWeb refuses to open another one
     * until the dismiss listener clears it.
     */
    private Dialog tagWebDialog;
    private WebView tagWebView;
    /**
     * Non-null while a TAG read is in progress; the back key and onDestroy cancel it.
     */
    private LocalClient.Capture activeCapture;
    private final List<Button> tagDeleteButtons=new ArrayList<>();
    /**
     * Every view that setBusy disables while a job runs. clearPanel removes entries for views
     * being discarded, so the list does not keep detached rows.
     */
    private final List<View> controls=new ArrayList<>();
    /**
     * Main-looper handler for the connection tick and the TAG countdown; onDestroy removes
     * everything posted to it.
     */
    private final Handler connectionHandler=new Handler(Looper.getMainLooper());
    /**
     * Separate single thread for connection checks, so a check does not queue behind long jobs on
     * worker, and vice versa.
     */
    private final ExecutorService connectionWorker=Executors.newSingleThreadExecutor();
    /**
     * Bumped on pause, when the equipment selection is cleared, and when loadEquipment changes the
     * connection fields. A check that finishes with an older value is repeated instead of
     * displayed.
     */
    private long connectionGeneration;
    // Re-checks the selected device every 15 s while the activity is resumed.
    private final Runnable connectionTick=new Runnable(){ public void run(){
        // The tick stops rescheduling itself once resumed is false; onPause also removes it, so at
        // most one chain is active.
        if(!resumed)return;
        // checkConnection returns early unless home is visible, so the tick keeps running on other
        // panels but only checks while home is shown.
        checkConnection();
        connectionHandler.postDelayed(this,15000);
    }};

    /**
     * The storage objects and config are loaded before any view is built, because
     * refreshCondoHeader and refreshEquipmentPicker at the end read config to fill the header, the
     * picker button and the connection form. A saved bundle restores drafts afterwards, and
     * showPanel(home) runs before the optional restore of the registration or visit panel.
     */
    @Override public void onCreate(Bundle saved){
        super.onCreate(saved);
        // The volume keys adjust the media stream rather than the ringer while this activity is in
        // front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        savedSettings=new SecureSettings(this);
        // A third encrypted store, handed to BatchEnrollment as its journal in confirm.
        enrollmentJournal=new SecureSettings(this,"enrollment_batches_secure");
        portraits=new LocalPortraits(this);
        residentStorage=new SecureSettings(this,"residents_secure");
        // If the resident book cannot be decrypted or parsed, residents stays null. Resident
        // writes then fail with a message instead of replacing the stored book with an empty one.
        try{ residents=new ResidentBook(residentStorage.load()); }
        catch(Exception ignored){ residents=null; }
        // CondoConfig.migrate receives the loaded JSON plus the legacy "condo" preference. The
        // result is saved only when its JSON text differs from what was loaded, so an unchanged
        // config is not rewritten on every launch. Any failure leaves config null, which the end
        // of onCreate reports.
        try{
            JSONObject loaded=savedSettings.load();
            config=CondoConfig.migrate(loaded,getPreferences(MODE_PRIVATE).getString("condo",""));
            if(!loaded.toString().equals(config.toString()))savedSettings.save(config);
        }
        catch(Exception ignored){ config=null; }
        LinearLayout root=new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(240,241,244));
        // The root pads itself by the system window insets so the header and footer are not drawn
        // under the status and navigation bars. The insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((view,inset)->{
            view.setPadding(inset.getSystemWindowInsetLeft(),inset.getSystemWindowInsetTop(),
                    inset.getSystemWindowInsetRight(),inset.getSystemWindowInsetBottom());
            return inset;
        });
        setContentView(root);
        // Asks for insets to be dispatched now, so the listener above runs for the first layout as
        // well.
        root.requestApplyInsets();

        FrameLayout header=new FrameLayout(this);
        header.setBackgroundColor(Color.rgb(8,8,8));
        int pageWidth=getResources().getDisplayMetrics().widthPixels;
        float density=getResources().getDisplayMetrics().density;
        // Header height in dp is a third of the screen width in dp, clamped to 90..132. For
        // example, 720 px at density 2 gives 360 dp × 0.334 ≈ 120 dp, while a 1600 px tablet at
        // density 2 gives 267, clamped to 132.
        int headerDp=(int)Math.max(90,Math.min(132,pageWidth/density*0.334f));
        ImageView banner=new ImageView(this);
        banner.setImageResource(R.drawable.ats_header);
        banner.setScaleType(ImageView.ScaleType.FIT_CENTER);
        banner.setContentDescription("Acme Sistemas");
        header.addView(banner,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        LinearLayout clock=new LinearLayout(this);
        clock.setOrientation(LinearLayout.VERTICAL);
        clock.setPadding(dp(6),dp(3),dp(6),dp(3));
        TextClock time=new TextClock(this);
        // Both formats are the same 24-hour pattern, so the clock reads the same whatever the
        // system time setting is.
        time.setFormat24Hour("HH:mm:ss");
        time.setFormat12Hour("HH:mm:ss");
        time.setTextColor(Color.WHITE);
        time.setTextSize(14);
        time.setGravity(Gravity.END);
        clock.addView(time);
        TextClock date=new TextClock(this);
        date.setFormat24Hour("dd/MM/yyyy");
        date.setFormat12Hour("dd/MM/yyyy");
        date.setTextColor(Color.LTGRAY);
        date.setTextSize(10);
        date.setGravity(Gravity.END);
        clock.addView(date);
        FrameLayout.LayoutParams clockParams=new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT,Gravity.END|Gravity.TOP);
        clockParams.topMargin=dp(4);
        clockParams.rightMargin=dp(6);
        header.addView(clock,clockParams);
        root.addView(header,new LinearLayout.LayoutParams(MATCH_PARENT,dp(headerDp)));
        root.addView(stripe());

        LinearLayout topBar=new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dp(12),0,dp(12),0);
        root.addView(topBar);

        backHome=new Button(this);
        backHome.setText("‹ Voltar");
        backHome.setTextSize(13);
        backHome.setPadding(0,0,0,0);
        // The theme's minimum sizes are zeroed so the fixed 92×40 dp layout below is not enlarged.
        backHome.setMinWidth(0);backHome.setMinimumWidth(0);backHome.setMinHeight(0);backHome.setMinimumHeight(0);backHome.setContentDescription("Voltar ao início");
        backHome.setAllCaps(false);
        backHome.setBackground(rounded(Color.WHITE,Color.rgb(225,226,232),10));
        backHome.setTextColor(Color.rgb(189,38,53));
        topBar.addView(backHome,new LinearLayout.LayoutParams(dp(92),dp(40)));
        // Registered in controls so setBusy disables it; going home during a job is thus blocked
        // here as well as in onBackPressed.
        controls.add(backHome);
        backHome.setOnClickListener(v->showPanel(home));

        status=text("Acme Facial • IP local / DDNS",12);
        topBar.addView(status,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        // Indeterminate 3 dp bar, hidden until setBusy(true) shows it.
        workProgress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
        workProgress.setIndeterminate(true);workProgress.setVisibility(View.GONE);
        root.addView(workProgress,new LinearLayout.LayoutParams(MATCH_PARENT,dp(3)));

        scroll=new ScrollView(this);
        root.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        LinearLayout content=new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(14),dp(8),dp(14),dp(20));
        scroll.addView(content);

        // The order of these section calls fixes the vertical order inside content. showPanel
        // later hides every section but one, so the order only affects where result sits.
        home=section(content); connection=section(content); registration=section(content); usersPanel=section(content); editorPanel=section(content); settingsMenu=section(content); condoPanel=section(content); devicesPanel=section(content); visitPanel=section(content); visitsListPanel=section(content); eventsPanel=section(content); consultMenu=section(content); actuationPanel=section(content);

        TextView heading=text("CONDOMÍNIO",11);
        heading.setTextColor(Color.rgb(205,40,59));heading.setLetterSpacing(.18f);heading.setTypeface(null,Typeface.BOLD);
        home.addView(heading);
        condoTitle=text("Seu condomínio",28);
        condoTitle.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
        condoTitle.setLetterSpacing(-.035f);condoTitle.setMaxLines(2);condoTitle.setEllipsize(TextUtils.TruncateAt.END);
        home.addView(condoTitle);
        TextView summary=text("Gestão de moradores",14);summary.setTextColor(Color.rgb(112,115,128));
        home.addView(summary);
        equipmentButton=button(home,"Equipamentos",false);
        styleAction(equipmentButton,Color.rgb(24,102,187),Color.WHITE);equipmentButton.setSingleLine(false);equipmentButton.setPadding(dp(12),dp(10),dp(12),dp(10));
        // WRAP_CONTENT with a 68 dp minimum lets the two-line "Equipamentos\n<name>" label set by
        // refreshEquipmentPicker fit.
        LinearLayout.LayoutParams equipmentParams=(LinearLayout.LayoutParams)equipmentButton.getLayoutParams();equipmentParams.height=WRAP_CONTENT;equipmentButton.setLayoutParams(equipmentParams);equipmentButton.setMinHeight(dp(68));
        equipmentButton.setOnClickListener(v->chooseEquipment());

        actionTile(home,"Cadastrar","Adicionar um novo morador","add",true,()->showPanel(registration));
        actionTile(home,"Consultar","Moradores e eventos de acesso","search",false,()->showPanel(consultMenu));
        actionTile(home,"Visita","Cadastrar acesso com data e horário","add",false,()->showPanel(visitPanel));
        actionTile(home,"Acionamento","Ver imagem ao vivo e liberar a porta","door",false,()->openActuation());
        actuationTitle=text("Acionamento",22);actuationPanel.addView(actuationTitle);
        liveStatus=text("Imagem ao vivo do facial selecionado",13);actuationPanel.addView(liveStatus);
        // The preview reports status text into liveStatus and audio state changes into
        // updateLiveAudioButton.
        livePreview=new RtspPreview(this,message->liveStatus.setText(message),(active,audio)->updateLiveAudioButton());
        actuationPanel.addView(livePreview,new LinearLayout.LayoutParams(MATCH_PARENT,dp(260)));
        liveStreamLabel=text("",12);actuationPanel.addView(liveStreamLabel);

        LinearLayout videoControls=new LinearLayout(this);
        videoControls.setGravity(Gravity.CENTER_VERTICAL);
        actuationPanel.addView(videoControls);
        liveQualityButton=button(videoControls,"HD",false);
        LinearLayout.LayoutParams qualityParams=new LinearLayout.LayoutParams(dp(64),dp(48));qualityParams.rightMargin=dp(8);
        liveQualityButton.setLayoutParams(qualityParams);liveQualityButton.setPadding(0,0,0,0);liveQualityButton.setMinWidth(0);liveQualityButton.setMinimumWidth(0);
        styleAction(liveQualityButton,Color.rgb(51,54,66),Color.WHITE);
        // Flips between stream 0 and 1 and restarts the preview. The choice lives only in
        // actuationStream; openActuation resets it from the profile next time.
        liveQualityButton.setOnClickListener(v->{actuationStream=actuationStream==0?1:0;livePreview.stop();startActuationVideo();});
        liveAudioButton=new ImageButton(this);
        liveAudioButton.setImageResource(R.drawable.audio_off);
        liveAudioButton.setPadding(dp(12),dp(12),dp(12),dp(12));
        liveAudioButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        touchFeedback(liveAudioButton,rounded(Color.rgb(51,54,66),Color.rgb(51,54,66),10),0x30FFFFFF);
        videoControls.addView(liveAudioButton,new LinearLayout.LayoutParams(dp(48),dp(48)));
        controls.add(liveAudioButton);
        // Disabled at first; updateLiveAudioButton enables it once the preview reports that audio
        // is available.
        liveAudioButton.setEnabled(false);
        liveAudioButton.setContentDescription("Ativar áudio do facial");
        liveAudioButton.setOnClickListener(v->{if(livePreview!=null)livePreview.toggleAudio();});
        Button reconnect=button(videoControls,"Reconectar",false);
        LinearLayout.LayoutParams reconnectParams=new LinearLayout.LayoutParams(0,dp(48),1);reconnectParams.leftMargin=dp(8);
        reconnect.setLayoutParams(reconnectParams);reconnect.setPadding(dp(4),0,dp(4),0);reconnect.setMinWidth(0);reconnect.setMinimumWidth(0);reconnect.setTextSize(13);
        // Reconnect restarts the same stream; startActuationVideo itself does nothing unless the
        // actuation panel is visible.
        styleAction(reconnect,Color.rgb(51,54,66),Color.WHITE);reconnect.setOnClickListener(v->{livePreview.stop();startActuationVideo();});
        Button open=button(actuationPanel,"Liberar porta",false);styleAction(open,Color.rgb(24,102,187),Color.WHITE);
        open.setOnClickListener(v->releaseSelectedDoor());
        doorStatus=text("Porta 1 • toque em Liberar porta para enviar o comando.",13);actuationPanel.addView(doorStatus);

        // The list button both switches to the list panel and starts a query, so the list is fresh
        // on each visit.
        button(visitPanel,"Consultar / excluir visitas",false).setOnClickListener(v->{showPanel(visitsListPanel);refreshVisits();});
        visitsListPanel.addView(text("Visitas cadastradas",21));
        visitsQuery=field(visitsListPanel,"Nome ou apartamento","",InputType.TYPE_CLASS_TEXT);
        button(visitsListPanel,"Buscar visitas",false).setOnClickListener(v->refreshVisits());
        button(visitsListPanel,"＋ Nova visita",false).setOnClickListener(v->showPanel(visitPanel));
        visitsRows=section(visitsListPanel);visitsListPanel.addView(text("Visitas cadastradas por este aplicativo neste celular.",12));
        // editor=false gives the header a Cancel button that returns home and a Save button that
        // runs confirmVisit. The returned ImageView is the visit avatar.
        visitPreview=residentHeader(visitPanel,"Nova visita",()->showPanel(home),this::confirmVisit,false);
        visitPreview.setContentDescription("Foto da visita, tocar para adicionar");
        visitName=field(visitPanel,"Nome *","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        visitApartment=field(visitPanel,"Apartamento *","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        visitPhone=field(visitPanel,"Telefone com DDD *","",InputType.TYPE_CLASS_PHONE);
        visitResponsible=field(visitPanel,"Nome do responsável pela visita *","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Both visit date fields open pickers instead of the keyboard; see visitDateField for the
        // stored format.
        visitFrom=visitDateField("Data e horário inicial *");
        visitTo=visitDateField("Data e horário final *");
        visitPhotoInfo=text("Foto obrigatória. Toque na imagem para adicionar.",12);
        visitPanel.addView(visitPhotoInfo);

        visitPanel.addView(text("Horários locais do facial. Confira o relógio do equipamento antes de cadastrar.",12));

        connectionBadge=text("●  Verificando conexão…",12);
        connectionBadge.setGravity(Gravity.CENTER);
        connectionBadge.setTextColor(Color.rgb(110,113,125));
        home.addView(connectionBadge);
        // Tapping the badge runs a check right away; it is ignored while a check is already in
        // flight.
        connectionBadge.setOnClickListener(v->checkConnection());

        settingsMenu.addView(text("Configurações",24));
        settingsMenu.addView(text("Personalize o condomínio e organize os faciais.",14));
        condoSelectButton=button(settingsMenu,"Trocar condomínio",false);
        styleAction(condoSelectButton,Color.rgb(51,54,66),Color.WHITE);condoSelectButton.setOnClickListener(v->chooseCondominium());
        // Rows are rebuilt before the panel is shown, so they reflect the current config.
        actionTile(settingsMenu,"Condomínios","Cadastrar e organizar os condomínios","building",true,()->{refreshCondoRows();showPanel(condoPanel);});
        actionTile(settingsMenu,"Dispositivos","Gerenciar e adicionar faciais","device",false,()->{refreshDeviceRows();showPanel(devicesPanel);});
        button(settingsMenu,"Alterar senha de acesso",false).setOnClickListener(v->changeSettingsCode());

        condoPanel.addView(text("Condomínios",24));
        condoPanel.addView(text("Cada condomínio tem seus próprios equipamentos.",14));
        button(condoPanel,"＋ Adicionar condomínio",false).setOnClickListener(v->editCondominium(""));
        condoRows=section(condoPanel);
        button(condoPanel,"‹ Configurações",false).setOnClickListener(v->showPanel(settingsMenu));
        devicesPanel.addView(text("Dispositivos",24));
        devicesPanel.addView(text("Selecione um facial para editar seus dados ou adicione outro equipamento.",14));
        button(devicesPanel,"＋ Adicionar dispositivo",false).setOnClickListener(v->newDevice());
        deviceRows=section(devicesPanel);
        button(devicesPanel,"‹ Configurações",false).setOnClickListener(v->showPanel(settingsMenu));
        connection.addView(text("Dados do dispositivo",24));
        connection.addView(text("Condomínio do equipamento",14));
        deviceCondo=new Spinner(this);
        connection.addView(deviceCondo,new LinearLayout.LayoutParams(MATCH_PARENT,dp(48)));controls.add(deviceCondo);
        TextView connectionText=text("Salve o nome, IP local, IP público fixo ou DDNS, porta e credenciais do facial.",14);
        connection.addView(connectionText);

        equipmentName=field(connection,"Nome do equipamento","Facial principal",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        connection.addView(text("Tipo de endereço",14));
        addressType=new Spinner(this);
        ArrayAdapter<String> addressAdapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,new String[]{"IP local","DDNS","IP público fixo"});
        addressAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        addressType.setAdapter(addressAdapter);connection.addView(addressType,new LinearLayout.LayoutParams(MATCH_PARENT,dp(48)));controls.add(addressType);

        ip=field(connection,"Endereço IP ou domínio DDNS","192.168.1.26",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
        connection.addView(text("Protocolo",14));
        deviceProtocol=new Spinner(this);
        ArrayAdapter<String> protocolAdapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,new String[]{"HTTP","HTTPS"});
        protocolAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deviceProtocol.setAdapter(protocolAdapter);connection.addView(deviceProtocol,new LinearLayout.LayoutParams(MATCH_PARENT,dp(48)));controls.add(deviceProtocol);
        devicePort=field(connection,"Porta de acesso","80",InputType.TYPE_CLASS_NUMBER);
        // When the user switches HTTP/HTTPS, the port follows only while it holds a default. For
        // example, 80 becomes 443 when HTTPS is picked and 443 becomes 80 for HTTP, while a custom
        // 8080 is left alone.
        deviceProtocol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent,View view,int position,long id){
                // Skips callbacks during loadEquipment and callbacks repeating the position
                // already applied, such as the one fired after setSelection.
                if(loadingConnection||position==lastProtocolSelection)return;
                lastProtocolSelection=position;
                String port=devicePort.getText().toString();
                if(port.equals("80")||port.equals("443"))devicePort.setText(position==1?"443":"80");
            }
            public void onNothingSelected(AdapterView<?> parent){}
        });
        connection.addView(text("DDNS: digite somente o domínio. Use a porta HTTP/HTTPS de acesso ao facial.",12));

        rtspPort=field(connection,"Porta RTSP (vídeo ao vivo)","554",InputType.TYPE_CLASS_NUMBER);
        connection.addView(text("Fluxo de vídeo RTSP",14));
        rtspStream=new Spinner(this);
        ArrayAdapter<String> streamAdapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,new String[]{"Principal","Extra"});
        streamAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rtspStream.setAdapter(streamAdapter);connection.addView(rtspStream,new LinearLayout.LayoutParams(MATCH_PARENT,dp(48)));controls.add(rtspStream);
        connection.addView(text("Para imagem ao vivo, habilite RTSP e vídeo H.264 no facial. A porta RTSP é independente da porta HTTP/HTTPS.",12));
        user=field(connection,"Usuário do equipamento","admin",InputType.TYPE_CLASS_TEXT);
        password=field(connection,"Senha do equipamento","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button(connection,"Salvar equipamento",false).setOnClickListener(v->saveEquipment());
        button(connection,"Testar conexão",false).setOnClickListener(v->read(false));
        // The endpoint, RTSP port, stream and credentials are read on the UI thread. If the
        // endpoint or port cannot be parsed, the error dialog appears and no probe runs; otherwise
        // execute shows the probe's returned text in a dialog.
        button(connection,"Verificar áudio RTSP",false).setOnClickListener(v->{
            try{
                DeviceEndpoint target=endpoint();int port=LiveAccess.port(rtspPort.getText().toString());int stream=rtspStream.getSelectedItemPosition();
                String name=user.getText().toString(),secret=password.getText().toString();
                execute(()->RtspAudioProbe.probe(target,port,stream,name,secret));
            }catch(Exception error){showError(error);}
        });
        button(connection,"‹ Lista de dispositivos",false).setOnClickListener(v->{refreshDeviceRows();showPanel(devicesPanel);});

        button(connection,"Remover equipamento do app",false).setOnClickListener(v->removeEquipment());
        Button consult=button(consultMenu,"Consultar moradores",false);
        consult.setOnClickListener(v->showPanel(usersPanel));

        button(consultMenu,"Eventos de acesso",false).setOnClickListener(v->showPanel(eventsPanel));
        eventsPanel.addView(text("Eventos de acesso",22));
        eventsPanel.addView(text("Histórico do facial selecionado • até 7 dias por consulta",12));
        // The event range defaults to today from 00:00 to 23:59, computed once here. If the
        // activity stays open past midnight, the fields keep the earlier day until edited.
        eventsFrom=accessDateField("Data e horário inicial");
        eventsTo=accessDateField("Data e horário final");
        LocalDate eventsToday=LocalDate.now();
        eventsFrom.setText(eventsToday.atStartOfDay().format(AccessEvents.UI));
        eventsTo.setText(eventsToday.atTime(23,59).format(AccessEvents.UI));
        eventsName=field(eventsPanel,"Usuário (opcional)","",InputType.TYPE_CLASS_TEXT);
        eventsApartment=field(eventsPanel,"Apartamento (opcional)","",InputType.TYPE_CLASS_TEXT);
        // Status filter positions: 0 keeps every event, 1 keeps events with status 1, and 2 keeps
        // events with status 0, as applied in queryAccessEvents.
        eventsStatus=new Spinner(this);
        ArrayAdapter<String> eventStatusAdapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,
                new String[]{"Todos os status","Acesso liberado","Acesso negado"});
        eventStatusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        eventsStatus.setAdapter(eventStatusAdapter);
        eventsPanel.addView(eventsStatus,new LinearLayout.LayoutParams(MATCH_PARENT,dp(48)));controls.add(eventsStatus);
        button(eventsPanel,"Consultar eventos",false).setOnClickListener(v->queryAccessEvents());
        button(eventsPanel,"Voltar à consulta",false).setOnClickListener(v->showPanel(consultMenu));
        eventsPanel.addView(text("Horário no fuso do celular. Foto do cadastro atual, quando disponível. Histórico limitado aos registros mantidos pelo facial.",12));
        // A plain vertical layout rather than a section, so event rows sit directly in the events
        // panel without another card frame.
        eventsRows=new LinearLayout(this);eventsRows.setOrientation(LinearLayout.VERTICAL);eventsPanel.addView(eventsRows);
        usersPanel.addView(text("Consultar moradores",22));
        searchName=field(usersPanel,"Nome","",InputType.TYPE_CLASS_TEXT);
        searchApartment=field(usersPanel,"Apartamento","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        button(usersPanel,"Consultar",false).setOnClickListener(v->searchUsers());
        searchResults=section(usersPanel);
        button(usersPanel,"Voltar à consulta",false).setOnClickListener(v->showPanel(consultMenu));

        // Registration header: Cancel goes home and Save runs confirm(false), which opens the
        // device picker.
        preview=residentHeader(registration,"Novo morador",()->showPanel(home),()->confirm(false),false);
        registration.addView(text("Ao salvar, escolha em quais equipamentos deste condomínio cadastrar.",12));
        newId=new EditText(this);newId.setText("Automático");newId.setKeyListener(null);
        name=field(registration,"Nome","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        apartment=field(registration,"Apartamento *","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        cellphone=field(registration,"Celular","",InputType.TYPE_CLASS_PHONE);
        // Builds the TAG field, the HEX/DEC spinner and the "read on device" button for the
        // registration form.
        newTag=tagInput(registration);
        photoInfo=text("Toque na foto para adicionar ou alterar.",12);
        registration.addView(photoInfo);
        button(registration,"Girar foto",false).setOnClickListener(v->rotate());
        // A shared result line below all sections; showPanel hides it on every panel change.
        result=text("",15);content.addView(result);
        root.addView(stripe());
        LinearLayout footer=new LinearLayout(this);footer.setGravity(Gravity.CENTER_VERTICAL);footer.setBackgroundColor(Color.rgb(8,8,8));footer.setPadding(dp(12),dp(6),dp(12),dp(6));
        TextView footNote=text("Acme Serviços · Fulano de Tal",11);footNote.setTextColor(Color.rgb(229,229,229));footer.addView(footNote,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        Button whatsApp=new Button(this);
        whatsApp.setText("WhatsApp");whatsApp.setTextSize(11);whatsApp.setAllCaps(false);whatsApp.setTextColor(Color.WHITE);
        whatsApp.setBackground(rounded(Color.rgb(25,124,66),Color.rgb(25,124,66),8));footer.addView(whatsApp,new LinearLayout.LayoutParams(dp(83),dp(40)));controls.add(whatsApp);
        // Any failure to start the viewer, including no app able to open the link, shows a fixed
        // message instead of the raw exception.
        whatsApp.setOnClickListener(v->{
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/5500000000000")));
            } catch (Exception error) {
                showError(new IOException("Não foi possível abrir o WhatsApp."));
            }
        });
        Button configure=new Button(this);
        configure.setText("⚙");configure.setTextSize(23);
        configure.setPadding(0,0,0,0);configure.setMinWidth(0);configure.setMinimumWidth(0);configure.setMinHeight(0);configure.setMinimumHeight(0);
        configure.setIncludeFontPadding(false);configure.setGravity(Gravity.CENTER);configure.setSingleLine(true);configure.setTextColor(Color.WHITE);
        configure.setContentDescription("Configurar condomínio e equipamentos");
        configure.setBackground(rounded(Color.rgb(8,8,8),Color.rgb(74,74,74),8));
        LinearLayout.LayoutParams configureParams=new LinearLayout.LayoutParams(dp(46),dp(40));configureParams.leftMargin=dp(8);
        footer.addView(configure,configureParams);controls.add(configure);
        // The settings menu is reached only after the access code dialog approves.
        configure.setOnClickListener(v->requestSettingsAccess(()->showPanel(settingsMenu)));
        root.addView(footer,new LinearLayout.LayoutParams(MATCH_PARENT,dp(62)));
        // Fills the condo title and loads the active profile into the connection form, so client()
        // and deviceKey work before the user opens any panel.
        refreshCondoHeader();
        refreshEquipmentPicker();
        // The error dialog is posted to run after the current layout pass, so it appears over a
        // ready window.
        if(config==null){status.setText("Falha ao abrir os equipamentos salvos.");root.post(()->showError(new IOException("Não foi possível descriptografar as configurações. Os dados salvos foram preservados.")));}

        // A fresh start, with no saved bundle, deletes photo files left by an earlier run, so a
        // new draft does not pick up a stale picture. A recreated activity keeps them and reloads
        // them below.
        if(saved==null){
            new File(getCacheDir(),"camera.jpg").delete();
            new File(getCacheDir(),"prepared.jpg").delete();
            new File(getCacheDir(),"visit.jpg").delete();
        } else {
            name.setText(saved.getString("name",""));
            apartment.setText(saved.getString("apartment",""));
            cellphone.setText(saved.getString("cellphone",""));
            newId.setText(saved.getString("newId","Calculado antes do envio"));
            newTag.value.setText(saved.getString("newTag",""));
            newTag.format.setSelection(saved.getInt("newTagFormat",0));
            photoForEdit=saved.getBoolean("photoForEdit",false);
            File cached=new File(getCacheDir(),"prepared.jpg");
            // The cached prepared photo is reread with a 150 000 byte cap. Any failure leaves the
            // default avatar in place.
            if(cached.isFile())try{photo=readLimited(cached,150_000);showPhoto();}catch(Exception ignored){}
        }
        // home is shown first so visiblePanel is set and its side effects run; a saved
        // registration or visit panel is shown afterwards and replaces it.
        showPanel(home);
        if(saved!=null){
            if(saved.getBoolean("registration"))showPanel(registration);
            EditText[] draft={visitName,visitApartment,visitPhone,visitResponsible,visitFrom,visitTo};
            for(int i=0;i<draft.length;i++)draft[i].setText(saved.getString("visit"+i,""));
            photoForVisit=saved.getBoolean("photoForVisit",false);
            File cached=new File(getCacheDir(),"visit.jpg");
            if(cached.isFile())try{visitPhoto=readLimited(cached,150_000);visitPreview.setImageBitmap(BitmapFactory.decodeByteArray(visitPhoto,0,visitPhoto.length));visitPhotoInfo.setText("");}catch(Exception ignored){}
            // Visit draft fields are restored by index from "visit0".."visit5", matching the array
            // order used in onSaveInstanceState.
            if(saved.getBoolean("visitOpen",false))showPanel(visitPanel);
        }
    }


    /**
     * Redraws icon, tooltip and description from the preview's audio state. The button is enabled
     * only when audio exists and no job is running, and dimmed when there is no audio. The
     * background is rebuilt so its colour follows the active state. setBusy and the preview
     * callback both call this.
     */
    private void updateLiveAudioButton(){
        if(liveAudioButton==null||livePreview==null)
            return;
        boolean active=livePreview.isAudioEnabled();
        boolean available=livePreview.hasAudio();
        liveAudioButton.setImageResource(active?R.drawable.audio_on:R.drawable.audio_off);
        liveAudioButton.setTooltipText(active?"Desativar áudio":"Ativar áudio");
        liveAudioButton.setContentDescription(active?"Desativar áudio do facial":"Ativar áudio do facial");
        liveAudioButton.setEnabled(available&&!busy);
        liveAudioButton.setAlpha(available?1f:.5f);
        touchFeedback(liveAudioButton,rounded(active?Color.rgb(25,124,70):Color.rgb(51,54,66),
                active?Color.rgb(25,124,70):Color.rgb(51,54,66),10),0x30FFFFFF);
    }

    /**
     * Looks up the profile whose id equals config "active" among profiles(); no match ends in an
     * error dialog. The stream comes from the profile, where any value other than 1 counts as 0. A
     * failure anywhere here, including a null config, is shown through showError.
     */
    private void openActuation(){
        try{
            JSONArray all=profiles();
            actuationProfile=null;
            // A copy is taken through the JSON text, so later config edits do not change the
            // profile being streamed.
            for(int i=0;i<all.length();i++)if(all.getJSONObject(i).optString("id").equals(config.optString("active"))){actuationProfile=new JSONObject(all.getJSONObject(i).toString());break;}
            if(actuationProfile==null)throw new IOException("Selecione um equipamento deste condomínio.");
            actuationStream=actuationProfile.optInt("rtspStream",0)==1?1:0;
            actuationTitle.setText("Acionamento • "+actuationProfile.optString("name","Facial"));
            doorStatus.setText("Porta 1 • toque em Liberar porta para enviar o comando.");
            showPanel(actuationPanel);
            startActuationVideo();
        }catch(Exception error){showError(error);}
    }

    private void startActuationVideo(){
        // Called on open, on quality toggle, on reconnect and from onResume; it does nothing
        // unless the actuation panel is visible with a profile loaded.
        if(actuationProfile==null||visiblePanel!=actuationPanel)return;
        try{
            liveQualityButton.setText(actuationStream==1?"SD":"HD");
            liveQualityButton.setContentDescription(actuationStream==1?"Vídeo SD. Tocar para mudar para HD":"Vídeo HD. Tocar para mudar para SD");
            liveStreamLabel.setText(actuationStream==1?"SD • fluxo extra":"HD • fluxo principal");
            String mode=actuationProfile.optString("mode","local");
            // The endpoint comes from the saved profile, not the form. mode "ddns" and "public"
            // set the matching flags, and anything else is treated as a local address.
            DeviceEndpoint target=DeviceEndpoint.parse(actuationProfile.optString("ip"),
                    String.valueOf(actuationProfile.optInt("port",80)),
                    actuationProfile.optBoolean("https",false),mode.equals("ddns"),
                    mode.equals("public"));
            livePreview.start(LiveAccess.rtsp(target,actuationProfile.optInt("rtspPort",554),
                    actuationStream,actuationProfile.optString("user"),actuationProfile.optString("password")));
        }catch(Exception error){
            // Any exception while building the RTSP request stops the preview and shows a
            // configuration hint instead of an error dialog.
            livePreview.stop();
            liveStatus.setText("Configuração RTSP inválida. Confira o equipamento nas configurações.");
        }
    }

    /**
     * Sends the door command for the profile captured by openActuation. It ignores taps while
     * busy, without a profile, or when the actuation panel is not visible.
     */
    private void releaseSelectedDoor(){
        if(busy||actuationProfile==null||visiblePanel!=actuationPanel)return;
        long now=SystemClock.elapsedRealtime();
        // Cooldown of 2500 ms between accepted commands. For example, taps at 10 000 and 11 800 ms
        // send only the first (1 800 < 2500), and a tap at 12 600 ms is accepted.
        if(lastDoorCommand>0&&now-lastDoorCommand<2500)return;
        final LocalClient client;
        // lastDoorCommand is set only after the client is built, so a profile that fails to parse
        // does not start the cooldown.
        try{client=clientForProfile(actuationProfile);}catch(Exception error){showError(error);return;}
        lastDoorCommand=now;
        doorStatus.setText("Enviando comando ao facial…");
        // On failure, the status line is set to an unconfirmed message and the exception is
        // rethrown, so background also shows the error dialog. On success, openDoor's returned
        // text becomes the status.
        background(()->{
            try{return LiveAccess.openDoor(client);}
            catch(Exception error){runOnUiThread(()->doorStatus.setText("Sem confirmação. Confira a porta antes de repetir."));throw error;}
        },done->doorStatus.setText(done));
    }

    /**
     * Date fields for the events query. The field is not focusable, so tapping opens a date picker
     * and then a 24-hour time picker, both starting from the current time rather than the field's
     * value.
     */
    private EditText accessDateField(String label){
        EditText field=field(eventsPanel,label,"",InputType.TYPE_CLASS_DATETIME);
        field.setFocusable(false);
        field.setOnClickListener(v->{
            Calendar calendar=Calendar.getInstance();
            // The result is written as dd/MM/yyyy HH:mm with Locale.ROOT digits; month+1 converts
            // Calendar's zero-based month, so month index 2 becomes "03".
            new DatePickerDialog(this,(view,year,month,day)->new TimePickerDialog(this,
                    (timeView,hour,minute)->field.setText(String.format(Locale.ROOT,"%02d/%02d/%04d %02d:%02d",
                            day,month+1,year,hour,minute)),calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),true).show(),
                    calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)).show();
        });
        return field;
    }

    /**
     * Builds the client and the period on the UI thread; a bad range or missing device shows an
     * error and sends nothing. Filtering runs on the worker. Results and failures are applied only
     * while the captured generation is still current.
     */
    private void queryAccessEvents(){
        final LocalClient client;
        final long[] period;
        try{
            client=client();
            period=AccessEvents.period(eventsFrom.getText().toString(),eventsTo.getText().toString(),ZoneId.systemDefault());
        }catch(Exception error){showError(error);return;}
        final String wantedName=eventsName.getText().toString().trim();
        final String wantedApartment=eventsApartment.getText().toString().trim();
        final String device=deviceKey();
        final int wantedStatus=eventsStatus.getSelectedItemPosition();
        // Incremented before any work, so portrait loads and answers of any earlier query see a
        // different value and drop their results.
        long generation=++eventsGeneration;
        // Cached portraits belong to the previous query's device and are dropped.
        eventPhotos.clear();missingEventPhotos.clear();
        clearPanel(eventsRows);eventsRows.addView(text("Consultando registros do facial…",14));
        background(()->{
            try{
                List<AccessEvents.Event> filtered=new ArrayList<>();
                for(AccessEvents.Event event:AccessEvents.read(client,period[0],period[1])){
                    // Apartment comes from the local contact book, looked up only when the event
                    // carries a user id. Events without an id match on name with an empty
                    // apartment.
                    String apt=""; if(!event.userId.isEmpty())apt=contact(device,event.userId,event.name).optString("apartment","");
                    if(!ResidentSearch.matches(event.name,apt,wantedName,wantedApartment))continue;
                    // Status filter: position 1 keeps status 1 (allowed), and position 2 keeps
                    // status 0 (denied).
                    if(wantedStatus==1&&event.status!=1)continue;
                    if(wantedStatus==2&&event.status!=0)continue;
                    filtered.add(event);
                }
                return filtered;
            }catch(Exception error){
                // The failure message replaces the "querying" text only if no newer query started;
                // the exception is rethrown so background shows the error dialog too.
                runOnUiThread(()->{
                    if(generation!=eventsGeneration)return;
                    clearPanel(eventsRows);eventsRows.addView(text("Consulta sem confirmação. Confira a mensagem de erro e tente novamente.",13));
                });
                throw error;
            }
        },events->{
            // A newer query or a return home has bumped the generation, so this result is ignored.
            if(generation!=eventsGeneration)return;
            accessHistory.clear();accessHistory.addAll(events);eventsShown=0;
            // Remembered so portrait loads for these rows talk to the same device and file key
            // even if the form changes later.
            eventsClient=client;eventsDevice=device;
            clearPanel(eventsRows);
            eventsRows.addView(text(events.isEmpty()?"Nenhum evento retornado para estes filtros.":events.size()+" evento(s) retornado(s)",14));
            appendAccessEvents(generation);
        });
    }

    /**
     * Renders the next page of up to 30 events starting at eventsShown. For example, 75 events
     * render 0–29, then 30–59 after "more", then 60–74 with no further button. A portrait is
     * requested per row when the id qualifies.
     */
    private void appendAccessEvents(long generation){
        int stop=Math.min(eventsShown+30,accessHistory.size());
        for(int i=eventsShown;i<stop;i++){
            final AccessEvents.Event event=accessHistory.get(i);
            LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.TOP);row.setPadding(dp(10),dp(12),dp(10),dp(12));row.setBackground(rounded(Color.WHITE,Color.rgb(226,228,233),14));
            LinearLayout.LayoutParams rowParams=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);rowParams.topMargin=dp(8);eventsRows.addView(row,rowParams);
            LinearLayout photoColumn=new LinearLayout(this); photoColumn.setOrientation(LinearLayout.VERTICAL);
            row.addView(photoColumn,new LinearLayout.LayoutParams(dp(64),WRAP_CONTENT));
            // StatusPortrait receives the event status, and the default avatar stays until a
            // portrait arrives.
            final ImageView photo=new StatusPortrait(this,event.status); photo.setImageResource(R.drawable.resident_avatar);
            photo.setContentDescription("Foto do cadastro atual. "+event.statusText());
            photoColumn.addView(photo,new LinearLayout.LayoutParams(dp(60),dp(60)));
            final TextView photoState=text(event.userId.isEmpty()?"Sem identificação":"Foto atual",10);
            photoColumn.addView(photoState);
            LinearLayout details=new LinearLayout(this); details.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams detailsParams=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);
            detailsParams.leftMargin=dp(8);row.addView(details,detailsParams);
            // Title fallback: the event name; otherwise "Usuário <id>" when only an id exists;
            // otherwise "Não identificado", with events lacking both whose method is "Botoeira"
            // relabelled.
            String unresolvedName=event.name.isEmpty()?(event.userId.isEmpty()?"Não identificado":"Usuário "+event.userId):event.name;
            if(event.userId.isEmpty()&&event.name.isEmpty()&&event.method.equals("Botoeira"))
                unresolvedName="Acesso por botoeira";
            LinearLayout titleLine=new LinearLayout(this);
            details.addView(titleLine);
            TextView title=text(unresolvedName,16);title.setTypeface(null,Typeface.BOLD);
            titleLine.addView(title,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
            // event.time is read as epoch seconds and shown in the phone's zone as the time over a
            // two-digit-year date.
            TextView eventTime=text(Instant.ofEpochSecond(event.time).atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("HH:mm:ss\ndd/MM/yy",Locale.ROOT)),11);
            eventTime.setGravity(Gravity.RIGHT);
            LinearLayout.LayoutParams timeParams=new LinearLayout.LayoutParams(dp(64),WRAP_CONTENT);timeParams.leftMargin=dp(4);
            titleLine.addView(eventTime,timeParams);
            TextView equipment=text(event.method+" • "+event.door,13);details.addView(equipment);
            TextView card=text("Cartão: "+(event.card.isEmpty()?"Não informado":event.card),12);details.addView(card);
            TextView status=text(event.statusText(),13);status.setTextColor(event.status==1?Color.rgb(25,124,70):event.status==0?Color.rgb(185,25,45):Color.GRAY);details.addView(status);
            // A reason code line appears only for denied events (status 0) with a positive error
            // code.
            if(event.status==0&&event.error>0)details.addView(text("Código do motivo: "+event.error,11));
            // Portraits are requested only for ids of 1 to 30 digits that are not all zeros, such
            // as "17" but not "000" or "A5".
            if(event.userId.matches("[0-9]{1,30}")&&!event.userId.matches("0+")){
                loadEventPortrait(event,photo,photoState,generation);
            }
        }
        eventsShown=stop;
        // The "more" button unregisters and removes itself before appending, so a new one is added
        // at the end only if events remain. It passes the same generation, so rows of a superseded
        // query cannot load portraits.
        if(stop<accessHistory.size()){Button more=button(eventsRows,"Mostrar mais eventos",false);more.setOnClickListener(v->{controls.remove(more);eventsRows.removeView(more);appendAccessEvents(generation);});}
    }

    /**
     * Runs on worker, so portrait loads queue behind other jobs in order. It stops early if the
     * generation changed, and only touches the row if the activity is alive, the generation is
     * still current and the events panel is visible.
     */
    private void loadEventPortrait(AccessEvents.Event event,ImageView photo,TextView state,long generation){
        final LocalClient client=eventsClient;
        final String device=eventsDevice;
        worker.execute(()->{
            if(generation!=eventsGeneration)return;
            // Caching by id and name means several events by the same person share one lookup.
            String key=event.userId+"|"+event.name;
            byte[] photoBytes=eventPhotos.get(key);
            if(photoBytes==null){
                try{
                    // A key already known to have no photo is not asked again; its photoBytes
                    // stays null and the row shows "Sem foto".
                    if(!missingEventPhotos.contains(key)){
                        ManagementClient management=new ManagementClient(client);
                        ManagementClient.User current=management.readUser(event.userId);
                        // The portrait is used only when the event has no name or the name still
                        // matches the user now stored under that id, so a renamed or reused id
                        // does not show someone else's photo.
                        if(event.name.isEmpty()||event.name.equals(current.name)){
                            // The local portrait store is tried first, and the device is asked
                            // only when nothing is stored locally.
                            photoBytes=portraits.read(device,current.id,current.name);
                            if(photoBytes==null)photoBytes=management.portrait(current);
                        }
                    }
                }catch(Exception ignored){}
            }
            // Rechecked after the network call, because a newer query may have started while this
            // one waited.
            if(generation!=eventsGeneration)return;
            if(photoBytes!=null)eventPhotos.put(key,photoBytes);
            else missingEventPhotos.add(key);
            byte[] shownPhoto=photoBytes;
            runOnUiThread(()->{
                // Bytes that fail to decode leave the avatar and show "Sem foto".
                if(isDestroyed()||generation!=eventsGeneration||visiblePanel!=eventsPanel)return;
                Bitmap avatar=shownPhoto==null?null:BitmapFactory.decodeByteArray(shownPhoto,0,shownPhoto.length);
                if(avatar!=null){
                    photo.setImageBitmap(avatar);state.setText("Foto atual");
                }else state.setText("Sem foto");
            });
        });
    }

    /**
     * Visit date fields store VisitRules.display of a "yyyy-MM-dd HH:mm:00" string with seconds
     * fixed at zero. confirmVisit converts the shown text back with VisitRules.api.
     */
    private EditText visitDateField(String label){
        EditText field=field(visitPanel,label,"",InputType.TYPE_CLASS_DATETIME);
        field.setFocusable(false);field.setHint("Selecionar data e horário");
        field.setOnClickListener(v->{
            Calendar calendar=Calendar.getInstance();
            new DatePickerDialog(this,(view,year,month,day)->new TimePickerDialog(this,
                    (timeView,hour,minute)->field.setText(VisitRules.display(String.format(Locale.ROOT,
                            "%04d-%02d-%02d %02d:%02d:00",year,month+1,day,hour,minute))),
                    calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),true).show(),
                    calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)).show();
        });
        return field;
    }

    /**
     * Trims the form, converts both dates and validates everything through VisitRules on the UI
     * thread, so nothing reaches the device when validation fails. The next free id is then
     * fetched on the worker and handed, with the form values, to a VisitConfirmation.
     */
    private void confirmVisit(){
        final String name=visitName.getText().toString().trim();
        final String apartmentValue=visitApartment.getText().toString().trim();
        final String phone=visitPhone.getText().toString().trim();
        final String responsible=visitResponsible.getText().toString().trim();
        final byte[] picture=visitPhoto;
        final LocalClient client;
        final String start,end,device=deviceKey();
        try{
            client=client();
            start=VisitRules.api(visitFrom.getText().toString());
            end=VisitRules.api(visitTo.getText().toString());
            VisitRules.validate(name,apartmentValue,phone,responsible,picture,start,end);
            // Checked last so the form validation messages come first.
            if(residents==null)throw new IOException("Dados locais indisponíveis.");
        }catch(Exception error){showError(error);return;}
        background(()->new ManagementClient(client).nextAvailableId(),new VisitConfirmation(this,name,apartmentValue,phone,responsible,start,end,device,client,picture));
    }

    /**
     * The confirmation dialog for the visit, opened with the next free id.
     */
    void showVisitConfirmation(String name,String apartmentValue,String phone,String responsible,String start,String end,String device,LocalClient client,byte[] picture,String id){
        new AlertDialog.Builder(this)
                .setTitle("Salvar visita?")
                .setMessage(name+"\nApartamento: "+apartmentValue+"\nResponsável: "+responsible+"\nInício: "+VisitRules.display(start)+"\nFim: "+VisitRules.display(end))
                .setNegativeButton("Voltar",null)
                .setPositiveButton("Salvar",(dialog,option)->background(()->{
                    // The book is copied through its JSON text and saved before the device is
                    // contacted; residents is replaced only after that save returns.
                    ResidentBook updated=new ResidentBook(new JSONObject(residents.json().toString()));
                    updated.put(device,id,name,apartmentValue,phone);
                    // kind "visit" is what refreshVisits, openEditor and confirmDelete test to
                    // treat the entry as a visit; responsible, from and to are kept locally for
                    // display.
                    updated.get(device,id,name).put("kind","visit").put("responsible",responsible).put("from",start).put("to",end);
                    residentStorage.save(updated.json());residents=updated;
                    // After the device accepts the visit, the user is read back; that record is
                    // what the editor opens with.
                    client.registerVisit(id,name,picture,start,end);
                    ManagementClient.User confirmed=new ManagementClient(client).readUser(id);
                    // A failed local portrait save becomes an error naming the id, because the
                    // device already holds the visit and repeating the save could register it
                    // twice.
                    try{portraits.save(device,id,name,picture);return confirmed;}
                    catch(Exception cause){throw new IOException("Visita ID "+id+" salva no facial, mas a foto local não foi salva. Consulte o nome antes de repetir.");}
                },user->{
                    visitName.setText("");visitApartment.setText("");visitPhone.setText("");visitResponsible.setText("");visitFrom.setText("");visitTo.setText("");
                    visitPhoto=null;visitPreview.setImageResource(R.drawable.resident_avatar);visitPhotoInfo.setText("Foto obrigatória. Toque na imagem para adicionar.");
                    // The cached visit photo is deleted with the draft, so a recreation does not
                    // restore it.
                    new File(getCacheDir(),"visit.jpg").delete();
                    openEditor(client,user,device);Toast.makeText(this,"Visita salva. Validade confirmada no facial.",Toast.LENGTH_LONG).show();
                }))
                .show();
    }

    /**
     * Resets the badge and restarts the connection tick, removing any pending tick first so only
     * one chain runs. Video stopped by onPause restarts if the actuation panel is showing.
     */
    @Override protected void onResume(){
        super.onResume();
        resumed=true;
        if(connectionBadge!=null){
            connectionBadge.setText("●  Verificando conexão…");
            connectionBadge.setTextColor(Color.GRAY);
        }
        connectionHandler.removeCallbacks(connectionTick);
        connectionHandler.post(connectionTick);
        if(visiblePanel==actuationPanel)
            startActuationVideo();
    }

    /**
     * Stops video and the tick. The generation bump makes a check still running when the activity
     * resumes count as stale and repeat.
     */
    @Override protected void onPause(){
        if(livePreview!=null)livePreview.stop();
        resumed=false;
        connectionGeneration++;
        connectionHandler.removeCallbacks(connectionTick);
        super.onPause();
    }

    private void checkConnection(){
        // Checks only on the home panel while resumed, one at a time, and not after the worker has
        // been shut down.
        if(!resumed||visiblePanel!=home||checkingConnection||connectionWorker.isShutdown())return;
        final long generation=connectionGeneration;
        // The fingerprint of the form and the generation are captured now and compared when the
        // answer arrives.
        final String expected=connectionFingerprint();
        final LocalClient checkedClient;
        try{checkedClient=client();}
        catch(Exception notConfigured){
            connectionBadge.setText("●  Offline · configure o facial");
            connectionBadge.setTextColor(Color.rgb(191,30,49));
            return;
        }
        // Set only after client() succeeded; the UI callback clears it before any other test, so
        // an early return cannot leave it stuck.
        checkingConnection=true;
        connectionWorker.execute(()->{
            boolean success=false;
            // Any exception from version() counts as offline.
            try{checkedClient.version();success=true;}catch(Exception ignored){}
            final boolean online=success;
            runOnUiThread(()->{
                checkingConnection=false;
                if(isDestroyed()||!resumed)return;
                // The selected device changed while checking: check again.
                if(generation!=connectionGeneration||!expected.equals(connectionFingerprint())){
                    checkConnection();
                    return;
                }
                connectionBadge.setText(online?"●  Conectado ao facial":"●  Offline · facial sem comunicação");
                connectionBadge.setTextColor(online?Color.rgb(20,132,72):Color.rgb(191,30,49));
            });
        });
    }


    /**
     * Status 1 is read as blocked, as in openEditor's labels, so the dialog offers the opposite
     * action. The update result reopens the editor with the device's answer.
     */
    private void confirmBlock(LocalClient client,ManagementClient.User user,String device){
        boolean block=user.status!=1;
        new AlertDialog.Builder(this)
                .setTitle(block?"Bloquear acesso?":"Desbloquear acesso?")
                .setMessage(user.name+"\n"+(block?"O cadastro será mantido, com acesso bloqueado.":"O bloqueio será removido. O período de validade será mantido."))
                .setNegativeButton("Cancelar",null)
                .setPositiveButton(block?"Bloquear":"Desbloquear",(dialog,option)->background(()->new ManagementClient(client).update(user,user.name,block,null),updated->{
                    openEditor(client,updated,device);
                    Toast.makeText(this,block?"Bloqueio confirmado no facial.":"Desbloqueio confirmado no facial.",Toast.LENGTH_SHORT).show();
                }))
                .show();
    }

    /**
     * Lists visits by fetching every user from the device and keeping those whose local contact
     * has kind "visit". The contact book must be readable, or an error is shown first.
     */
    private void refreshVisits(){
        final LocalClient client;
        try{client=client();if(residents==null)throw new IOException("Dados locais indisponíveis.");}
        catch(Exception error){showError(error);return;}
        final String device=deviceKey();
        // The filter is lowercased with Locale.ROOT and matched as a substring of the name or the
        // local apartment. An empty filter keeps every visit.
        final String filter=visitsQuery.getText().toString().trim().toLowerCase(Locale.ROOT);
        background(()->{
            List<ManagementClient.User> found=new ArrayList<>();
            for(ManagementClient.User user:new ManagementClient(client).allUsers()){
                JSONObject saved=contact(device,user.id,user.name);
                if(!"visit".equals(saved.optString("kind")))continue;
                if(filter.isEmpty()||user.name.toLowerCase(Locale.ROOT).contains(filter)||saved.optString("apartment").toLowerCase(Locale.ROOT).contains(filter))found.add(user);
            }
            return found;
        },visits->{
            clearPanel(visitsRows);visitsRows.addView(text(visits.size()+" visita(s)",14));
            // At most 100 rows are rendered while the count shows the total. For example, 130
            // visits show "130 visita(s)", 100 rows and a hint to refine the search.
            for(int i=0;i<Math.min(100,visits.size());i++){
                final ManagementClient.User user=visits.get(i);
                JSONObject saved=contact(device,user.id,user.name);
                visitsRows.addView(text(user.name+" · Apto "+saved.optString("apartment")+"\nAté "+VisitRules.display(user.validTo),14));
                LinearLayout actions=new LinearLayout(this);visitsRows.addView(actions);
                Button open=button(actions,"Consultar",true);Button delete=button(actions,"Excluir",true);
                styleAction(open,Color.rgb(51,54,66),Color.WHITE);styleAction(delete,Color.rgb(255,234,237),Color.rgb(173,23,43));
                // "Consultar" reads the user again, so the editor opens with the device's current
                // data.
                open.setOnClickListener(v->background(()->new ManagementClient(client).readUser(user.id),loaded->openEditor(client,loaded,device)));
                delete.setOnClickListener(v->confirmDelete(client,user,device));
            }
            if(visits.isEmpty())visitsRows.addView(text("Nenhuma visita encontrada neste facial.",14));
            if(visits.size()>100)visitsRows.addView(text("Use a busca para refinar a lista.",12));
        });
    }



    /**
     * Resets the connection form for a new device. With editingEquipmentId and activeDeviceKey
     * empty, saveEquipment generates a UUID and uses it as the data key.
     */
    private void newDevice(){
        rtspPort.setText("554");rtspStream.setSelection(0);refreshDeviceCondo(config==null?"":config.optString("activeCondo"));activeDeviceKey="";
        // Set before setSelection(0) so the protocol listener sees an unchanged position and
        // leaves the port at 80.
        lastProtocolSelection=0;
        devicePort.setText("80");deviceProtocol.setSelection(0);addressType.setSelection(0);editingEquipmentId="";equipmentName.setText("");
        ip.setText("");user.setText("admin");password.setText("");
        showPanel(connection);status.setText("Novo dispositivo");
    }

    /**
     * Rebuilds one tile per profile returned by profiles(), skipping non-object entries. A tile
     * loads that profile into the connection form and opens it; this changes the form and triggers
     * a connection re-check, but not config's active profile.
     */
    private void refreshDeviceRows(){
        if(deviceRows==null)return;
        clearPanel(deviceRows);
        JSONArray all=profiles();
        if(all==null||all.length()==0){
            deviceRows.addView(text("Nenhum dispositivo salvo. Toque em Adicionar dispositivo para começar.",14));
            return;
        }
        for(int i=0;i<all.length();i++){
            final JSONObject device=all.optJSONObject(i);
            if(device==null)continue;
            actionTile(deviceRows,device.optString("name","Facial"),
                    device.optString("ip","")+":"+device.optInt("port",80)+"  •  Editar dados",
                    "device",false,()->{loadEquipment(device);showPanel(connection);});
        }
    }

    /**
     * Layers a ripple over the given background with a rounded white mask. The touch listener
     * scales the view down with a haptic tap on press and springs back on release or cancel.
     * Disabled views get no animation.
     */
    private void touchFeedback(View target,Drawable base,int rippleColor){
        GradientDrawable mask=rounded(Color.WHITE,Color.WHITE,16);
        target.setBackground(new RippleDrawable(ColorStateList.valueOf(rippleColor),base,mask));
        target.setOnTouchListener((view,event)->{
            if(!view.isEnabled())return false;
            switch(event.getActionMasked()){
                case MotionEvent.ACTION_DOWN:
                    view.animate().cancel();
                    view.animate().scaleX(.975f).scaleY(.975f).translationZ(dp(1)).setDuration(85).start();
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.animate().cancel();
                    view.animate().scaleX(1f).scaleY(1f).translationZ(0f).setDuration(180)
                            .setInterpolator(new OvershootInterpolator(1.4f)).start();
                    break;
            }
            // Returning false leaves the event unconsumed, so normal click handling still runs.
            return false;
        });
    }

    /**
     * Builds a clickable gradient tile with icon, title, hint and arrow. featured picks the red
     * gradient instead of the dark one. The tile is registered in controls so setBusy disables it.
     */
    private void actionTile(LinearLayout parent,String title,String hint,String iconName,boolean featured,Runnable action){
        LinearLayout tile=new LinearLayout(this);
        tile.setGravity(Gravity.CENTER_VERTICAL);
        tile.setPadding(dp(14),dp(12),dp(12),dp(12));
        tile.setClickable(true);tile.setFocusable(true);
        tile.setMinimumHeight(dp(80));
        tile.setElevation(dp(3));
        GradientDrawable base=new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                featured?new int[]{Color.rgb(237,43,65),Color.rgb(192,25,45)}:new int[]{Color.rgb(54,57,70),Color.rgb(31,34,44)});
        base.setCornerRadius(dp(18));
        touchFeedback(tile,base,0x35FFFFFF);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
        params.topMargin=dp(6);params.bottomMargin=dp(6);
        parent.addView(tile,params);
        controls.add(tile);
        ActionIcon icon=new ActionIcon(this,iconName);
        icon.setPadding(dp(2),dp(2),dp(2),dp(2));
        tile.addView(icon,new LinearLayout.LayoutParams(dp(42),dp(42)));
        LinearLayout labels=new LinearLayout(this);
        labels.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams labelsParams=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);
        labelsParams.leftMargin=dp(14);
        tile.addView(labels,labelsParams);
        TextView titleView=text(title,19);
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
        titleView.setPadding(0,0,0,dp(4));
        labels.addView(titleView);
        TextView hintView=text(hint,12);
        hintView.setTextColor(Color.rgb(233,234,241));
        hintView.setPadding(0,0,0,0);
        labels.addView(hintView);
        TextView arrow=text("›",30);
        arrow.setTextColor(Color.WHITE);
        arrow.setPadding(dp(6),0,0,0);
        tile.addView(arrow);
        tile.setOnClickListener(v->{
            if(busy)return;
            // The action waits 90 ms so the press animation is visible. busy and the activity
            // state are checked again when it runs, because a job may have started in between.
            v.postDelayed(()->{if(!isDestroyed()&&!busy)action.run();},90);
        });
    }

    /**
     * Order matters: a running TAG capture is cancelled first, a busy job blocks leaving, any
     * other panel returns home, and only on home does the default behaviour run.
     */
    @Override public void onBackPressed(){
        if(activeCapture!=null){activeCapture.cancel();return;}
        if(busy){Toast.makeText(this,"Aguarde a conclusão da operação.",Toast.LENGTH_SHORT).show();return;}
        if(visiblePanel!=home){showPanel(home);return;}
        super.onBackPressed();
    }

    /**
     * Builds the avatar header with photo, add-photo button, title and two buttons, and returns
     * the photo view. The left, save and add-photo buttons are left in lastHeader*, which the
     * caller must read before another header is built, as openEditor does.
     */
    private ImageView residentHeader(LinearLayout parent,String title,Runnable back,Runnable save,boolean editor){
        LinearLayout top=new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setPadding(dp(12),dp(10),dp(12),dp(10));
        top.setBackground(rounded(Color.rgb(245,246,249),Color.rgb(226,228,234),14));
        parent.addView(top,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        LinearLayout header=new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(header);
        FrameLayout photoFrame=new FrameLayout(this);
        header.addView(photoFrame,new LinearLayout.LayoutParams(dp(76),dp(76)));
        ImageView photoView=new ImageView(this);
        photoView.setImageResource(R.drawable.resident_avatar);
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable avatarBackground=new GradientDrawable();
        avatarBackground.setShape(GradientDrawable.OVAL);
        avatarBackground.setColor(Color.rgb(185,193,197));
        photoView.setBackground(avatarBackground);
        photoView.setClipToOutline(true);
        photoView.setContentDescription("Foto, tocar para alterar");
        photoFrame.addView(photoView,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        // Both the photo and the "+" button call choosePhoto(editor), which refuses editor photos
        // outside edit mode.
        photoView.setOnClickListener(v->choosePhoto(editor));controls.add(photoView);
        Button addPhoto=new Button(this);
        addPhoto.setText("＋");addPhoto.setTextSize(19);addPhoto.setPadding(0,0,0,0);
        addPhoto.setTextColor(Color.WHITE);
        touchFeedback(addPhoto,rounded(Color.rgb(51,54,66),Color.rgb(51,54,66),18),0x35FFFFFF);
        addPhoto.setContentDescription("Selecionar foto");
        photoFrame.addView(addPhoto,new FrameLayout.LayoutParams(dp(36),dp(36),Gravity.BOTTOM|Gravity.END));controls.add(addPhoto);
        addPhoto.setOnClickListener(v->choosePhoto(editor));
        TextView titleView=text(title,20);titleView.setTypeface(null,Typeface.BOLD);
        titleView.setPadding(dp(14),0,0,0);
        header.addView(titleView,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        LinearLayout headerButtons=new LinearLayout(this);
        top.addView(headerButtons);
        Button left=button(headerButtons,editor?"Editar":"Cancelar",true);
        styleAction(left,Color.rgb(51,54,66),Color.WHITE);
        left.setOnClickListener(v->back.run());
        Button saveButton=button(headerButtons,"Salvar",true);
        styleAction(saveButton,Color.rgb(205,32,52),Color.WHITE);
        saveButton.setOnClickListener(v->save.run());
        lastHeaderLeft=left;lastHeaderSave=saveButton;lastHeaderCamera=addPhoto;
        return photoView;
    }

    /**
     * Expects the button to already carry LinearLayout params, as set by button(); called on a
     * view without them, the cast fails. It replaces the background, so touch feedback is rebuilt
     * with the new colour.
     */
    private void styleAction(Button button,int background,int foreground){
        button.setTextColor(foreground);
        touchFeedback(button,rounded(background,background,10),0x30FFFFFF);
        LinearLayout.LayoutParams parameters=(LinearLayout.LayoutParams)button.getLayoutParams();
        parameters.leftMargin=dp(3);parameters.rightMargin=dp(3);
        button.setLayoutParams(parameters);
    }

    /**
     * Editor photos are accepted only in edit mode. photoForVisit is true only for a non-editor
     * request made while the visit panel is showing, so the registration header never routes to
     * the visit photo.
     */
    private void choosePhoto(boolean editor){
        if(editor&&!editorEditing)return;
        photoForEdit=editor;photoForVisit=!editor&&visiblePanel==visitPanel;
        new AlertDialog.Builder(this)
                .setTitle(photoForVisit?"Foto da visita":"Foto do morador")
                .setItems(new String[]{"Câmera","Galeria"},
                        (dialog, choice)->{
                            if(choice==0)camera();
                            else gallery();
                        })
                .show();
    }

    /**
     * The device key is trimmed so keys with stray spaces match; a missing book yields an empty
     * object and callers get their defaults.
     */
    private JSONObject contact(String device,String id,String name){
        return residents==null?new JSONObject():residents.get(device.trim(),id,name);
    }

    /**
     * Copy-on-write: the book is deep-copied through its JSON text, changed, saved encrypted, and
     * only then swapped in, so a failed save leaves residents unchanged.
     */
    private void saveContact(String device,String id,String residentName,String apartmentValue,String phone)throws Exception{
        if(residents==null)throw new IOException("Não foi possível abrir os dados locais dos moradores. Dados existentes preservados.");
        ResidentBook updated=new ResidentBook(new JSONObject(residents.json().toString()));
        updated.put(device.trim(),id,residentName,apartmentValue,phone);
        residentStorage.save(updated.json());residents=updated;
    }

    /**
     * Same copy, save, swap order as saveContact.
     */
    private void removeContact(String device,String id)throws Exception{
        if(residents==null)throw new IOException("Dados locais indisponíveis.");
        ResidentBook updated=new ResidentBook(new JSONObject(residents.json().toString()));
        updated.remove(device.trim(),id);residentStorage.save(updated.json());residents=updated;
    }

    private View stripe(){View v=new View(this);v.setBackgroundColor(Color.rgb(227,46,62));v.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT,dp(3)));return v;}
    /**
     * Radius is given in dp; the stroke is 1 dp wide.
     */
    private GradientDrawable rounded(int fill,int stroke,int radius){
        GradientDrawable drawable=new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1),stroke);
        return drawable;
    }
    private JSONArray profiles(){return CondoConfig.profiles(config);}

    /**
     * Shows the name of the condo whose id is config "activeCondo", or a placeholder when there is
     * none or config is missing.
     */
    private void refreshCondoHeader(){
        JSONObject active=config==null?null:CondoConfig.find(config,config.optString("activeCondo"));
        condoTitle.setText(active==null?"Seu condomínio":active.optString("name"));
    }

    /**
     * Rebuilds the condo spinner together with deviceCondoIds, keeping both index-aligned. The
     * matching id is preselected, otherwise the first entry; for condos A, B, C and C's id,
     * position 2 is selected.
     */
    private void refreshDeviceCondo(String selected){
        deviceCondoIds.clear();
        List<String> names=new ArrayList<>();
        JSONArray condos=config==null?null:config.optJSONArray("condos");
        int choice=0;
        if(condos!=null)for(int i=0;i<condos.length();i++){
            JSONObject condo=condos.optJSONObject(i);
            deviceCondoIds.add(condo.optString("id"));names.add(condo.optString("name"));
            if(selected.equals(condo.optString("id")))choice=i;
        }
        ArrayAdapter<String> adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deviceCondo.setAdapter(adapter);
        if(!names.isEmpty())deviceCondo.setSelection(choice);
    }
    /**
     * Empties the form fields that define the connection and bumps the generation, so an in-flight
     * check is repeated rather than displayed, and marks the badge as having no device.
     */
    private void clearEquipmentSelection(){
        editingEquipmentId="";activeDeviceKey="";ip.setText("");user.setText("");password.setText("");
        connectionGeneration++;
        connectionBadge.setText("●  Nenhum facial selecionado");
        connectionBadge.setTextColor(Color.GRAY);
    }
    /**
     * Drops everything tied to the previous condominium: the selected user, pending editor and
     * event loads, event and search results, and both registration and visit drafts.
     */
    private void resetCondoContext(){
        selectedUser=null;editorGeneration++;eventsGeneration++;
        accessHistory.clear();eventPhotos.clear();missingEventPhotos.clear();clearPanel(eventsRows);
        searchName.setText("");searchApartment.setText("");clearPanel(searchResults);
        name.setText("");apartment.setText("");cellphone.setText("");newTag.value.setText("");photo=null;preview.setImageResource(R.drawable.resident_avatar);
        for(EditText field:new EditText[]{visitName,visitApartment,visitPhone,visitResponsible,visitFrom,visitTo})field.setText("");
        visitPhoto=null;visitPreview.setImageResource(R.drawable.resident_avatar);
    }

    private void selectCondominium(String id){
        try{
            // Copy, change, save, then swap config, so a failed save leaves the current selection
            // intact.
            JSONObject changed=new JSONObject(config.toString());
            CondoConfig.select(changed,id);
            savedSettings.save(changed);
            config=changed;
            resetCondoContext();
            // The header, the picker (which loads the active profile into the form) and the device
            // rows are refreshed before home is shown.
            refreshCondoHeader();refreshEquipmentPicker();refreshDeviceRows();
            showPanel(home);
        }catch(Exception error){showError(error);}
    }

    private void chooseCondominium(){
        if(busy||config==null)return;
        JSONArray condos=config.optJSONArray("condos");
        if(condos==null)return;
        String[] names=new String[condos.length()];
        // Stays -1 when no condo matches, so the list opens with nothing checked.
        int current=-1;
        for(int i=0;i<condos.length();i++){
            JSONObject condo=condos.optJSONObject(i);
            names[i]=condo.optString("name");
            if(condo.optString("id").equals(config.optString("activeCondo")))current=i;
        }
        new AlertDialog.Builder(this)
                .setTitle("Escolher condomínio")
                .setSingleChoiceItems(names,current,(dialog,choice)->{
                    dialog.dismiss();
                    // Picking the already active condo still runs the full selection and resets
                    // the current context.
                    selectCondominium(condos.optJSONObject(choice).optString("id"));
                })
                .setNegativeButton("Cancelar",null)
                .show();
    }
    private void refreshCondoRows(){
        clearPanel(condoRows);
        if(config==null)return;
        JSONArray condos=config.optJSONArray("condos");
        if(condos==null)return;
        for(int i=0;i<condos.length();i++){
            final JSONObject condo=condos.optJSONObject(i);
            final String id=condo.optString("id");
            int equipments=0;
            JSONArray devices=config.optJSONArray("profiles");
            // Counts profiles across the whole config "profiles" array whose condoId equals this
            // condo's id.
            if(devices!=null)for(int d=0;d<devices.length();d++)if(id.equals(devices.optJSONObject(d).optString("condoId")))equipments++;
            condoRows.addView(text(condo.optString("name")+" • "+equipments+" equipamento(s)",16));
            LinearLayout actions=new LinearLayout(this);condoRows.addView(actions);
            Button select=button(actions,"Selecionar",true),rename=button(actions,"Renomear",true);
            select.setOnClickListener(v->selectCondominium(id));
            rename.setOnClickListener(v->editCondominium(id));
        }
    }

    /**
     * An empty id adds a condo; otherwise the named one is renamed. The Save button is rebound
     * once the dialog shows, so an error from CondoConfig.saveCondo appears on the field and the
     * dialog stays open.
     */
    private void editCondominium(String id){
        if(config==null)return;
        final EditText field=new EditText(this);
        field.setSingleLine(true);field.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        field.setHint("Nome do condomínio");
        JSONObject current=CondoConfig.find(config,id);
        if(current!=null)field.setText(current.optString("name"));
        AlertDialog dialog=new AlertDialog.Builder(this)
                .setTitle(id.isEmpty()?"Adicionar condomínio":"Renomear condomínio")
                .setView(field)
                .setNegativeButton("Cancelar",null)
                .setPositiveButton("Salvar",null)
                .create();
        dialog.setOnShowListener(opened->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
            try{
                JSONObject changed=new JSONObject(config.toString());
                String saved=CondoConfig.saveCondo(changed,id,field.getText().toString());
                // The saved condo, new or renamed, becomes the active one, and the context is
                // reset as for a normal selection.
                CondoConfig.select(changed,saved);savedSettings.save(changed);
                config=changed;resetCondoContext();refreshCondoHeader();refreshEquipmentPicker();refreshCondoRows();dialog.dismiss();
            }catch(Exception error){field.setError(error.getMessage());}
        }));
        dialog.show();
    }
    /**
     * Saves a new settings access code, at least 4 digits, in the encrypted config. The save
     * button is rebound after show, so a rejected code keeps the dialog open.
     */
    private void changeSettingsCode(){
        if(config==null)return;
        final EditText field=new EditText(this);
        // Save is disabled so the typed code is not kept in the view's saved state.
        field.setSingleLine(true);field.setSaveEnabled(false);
        field.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        field.setHint("Nova senha (mínimo 4 dígitos)");
        AlertDialog dialog=new AlertDialog.Builder(this)
                .setTitle("Senha de acesso às configurações")
                .setView(field)
                .setNegativeButton("Cancelar",null)
                .setPositiveButton("Salvar",null)
                .create();
        dialog.setOnShowListener(opened->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
            try{
                String code=field.getText().toString();
                // Only digits, at least four: "123" and "12a4" are rejected, and "01234" is
                // accepted.
                if(!code.matches("[0-9]{4,}"))throw new IllegalArgumentException("Use pelo menos 4 dígitos.");
                JSONObject changed=new JSONObject(config.toString()).put("settingsCode",code);
                savedSettings.save(changed);config=changed;dialog.dismiss();
                Toast.makeText(this,"Senha de acesso alterada.",Toast.LENGTH_SHORT).show();
            }catch(Exception error){field.setError(error.getMessage());}
        }));
        dialog.show();
    }
    /**
     * Joins every form value that affects a connection. Comparing two fingerprints tells whether
     * the form now points at another device or uses other credentials.
     */
    private String connectionFingerprint(){
        return ip.getText()+"|"+devicePort.getText()+"|"+deviceProtocol.getSelectedItemPosition()+"|"+
                addressType.getSelectedItemPosition()+"|"+user.getText()+"|"+password.getText();
    }
    /**
     * The saved data key when a profile is loaded, otherwise the trimmed typed address.
     */
    private String deviceKey(){return activeDeviceKey.isEmpty()?ip.getText().toString().trim():activeDeviceKey;}
    /**
     * Address type position 1 means DDNS and 2 a fixed public IP; protocol position 1 means HTTPS.
     */
    private DeviceEndpoint endpoint(){
        return DeviceEndpoint.parse(ip.getText().toString(),devicePort.getText().toString(),
                deviceProtocol.getSelectedItemPosition()==1,
                addressType.getSelectedItemPosition()==1,addressType.getSelectedItemPosition()==2);
    }

    /**
     * Loads a profile into the connection form under loadingConnection. When the fingerprint
     * changed, pending checks and event queries are invalidated, shown events are cleared, and a
     * new check runs if the activity is resumed.
     */
    private void loadEquipment(JSONObject profile){
        String previous=connectionFingerprint();
        loadingConnection=true;
        refreshDeviceCondo(profile.optString("condoId",config.optString("activeCondo")));
        editingEquipmentId=profile.optString("id","");
        // Profiles without a dataKey file their contacts under their ip.
        activeDeviceKey=profile.optString("dataKey",profile.optString("ip",""));
        equipmentName.setText(profile.optString("name",""));
        ip.setText(profile.optString("ip",""));
        // mode "ddns" maps to position 1, "public" to 2, and anything else to local (0).
        addressType.setSelection(profile.optString("mode","local").equals("ddns")?1:
                profile.optString("mode","local").equals("public")?2:0);
        // Set before setSelection, so the listener callback that follows sees an unchanged
        // position and leaves the loaded port as saved.
        lastProtocolSelection=profile.optBoolean("https",false)?1:0;
        deviceProtocol.setSelection(lastProtocolSelection);
        devicePort.setText(String.valueOf(profile.optInt("port",80)));
        rtspPort.setText(String.valueOf(profile.optInt("rtspPort",554)));
        rtspStream.setSelection(profile.optInt("rtspStream",0)==1?1:0);
        user.setText(profile.optString("user",""));
        password.setText(profile.optString("password",""));
        // Cleared right after the fields are set; a listener callback posted later is still
        // covered by the lastProtocolSelection check.
        loadingConnection=false;
        if(!previous.equals(connectionFingerprint())){
            connectionGeneration++;
            eventsGeneration++;
            accessHistory.clear();
            if(eventsRows!=null)clearPanel(eventsRows);
            if(connectionBadge!=null){
                connectionBadge.setText("●  Verificando conexão…");
                connectionBadge.setTextColor(Color.GRAY);
            }
            if(resumed)checkConnection();
        }
    }

    /**
     * With no profiles, the selection is cleared and the button says so. Otherwise the profile
     * whose id matches config "active" is loaded, or the first one when none matches, without
     * changing config.
     */
    private void refreshEquipmentPicker(){
        JSONArray all=profiles();
        if(all==null||all.length()==0){
            clearEquipmentSelection();
            equipmentButton.setText("Equipamentos\nNenhum facial neste condomínio");
            return;
        }
        JSONObject active=all.optJSONObject(0);
        for(int i=0;i<all.length();i++){
            JSONObject profile=all.optJSONObject(i);
            if(profile!=null&&profile.optString("id").equals(config.optString("active"))){active=profile;break;}
        }
        if(active!=null){
            loadEquipment(active);
            equipmentButton.setText("Equipamentos\n"+active.optString("name","Facial"));
        }
    }

    /**
     * The code is the config's settingsCode, 0000 until one is saved through changeSettingsCode.
     * The positive button is rebound after show, so a wrong code keeps the dialog open. The field
     * is cleared after every attempt and on dismissal, and it is excluded from the saved state.
     */
    private void requestSettingsAccess(Runnable approved){
        if(busy)return;
        LinearLayout passwordForm=new LinearLayout(this);
        passwordForm.setOrientation(LinearLayout.VERTICAL);
        passwordForm.setPadding(dp(20),dp(8),dp(20),dp(4));
        final EditText passwordField=new EditText(this);passwordField.setHint("Senha");
        passwordField.setContentDescription("Senha de acesso às configurações");
        passwordField.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        passwordField.setSingleLine(true);
        passwordField.setSaveEnabled(false);
        passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordForm.addView(passwordField,new LinearLayout.LayoutParams(MATCH_PARENT,dp(52)));
        AlertDialog dialog=new AlertDialog.Builder(this)
                .setTitle("Acesso às configurações").setView(passwordForm)
                .setNegativeButton("Cancelar",null).setPositiveButton("Entrar",null).create();
        dialog.setOnShowListener(opened->{
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
                boolean correct=(config==null?"0000":config.optString("settingsCode","0000")).equals(passwordField.getText().toString());
                passwordField.setText("");
                if(!correct){
                    passwordField.setError("Senha incorreta.");
                    passwordField.requestFocus();
                    return;
                }
                dialog.dismiss();
                approved.run();
            });
            passwordField.requestFocus();
            if(dialog.getWindow()!=null)dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        });
        // The keyboard's Done action clicks the positive button, so it goes through the same code
        // check.
        passwordField.setOnEditorActionListener((view,action,event)->{
            if(action==EditorInfo.IME_ACTION_DONE){
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                return true;
            }
            return false;
        });
        dialog.setOnDismissListener(closed->passwordField.setText(""));
        dialog.show();
    }

    /**
     * With no profiles, the device list is opened behind the access code. Otherwise a list
     * labelled with name and ip:port is offered, and the choice is saved as the active profile.
     */
    private void chooseEquipment(){
        if(busy)return;
        final JSONArray all=profiles();
        if(all==null||all.length()==0){
            requestSettingsAccess(()->{
                showPanel(devicesPanel);
                refreshDeviceRows();
            });
            return;
        }
        String[] labels=new String[all.length()];
        int current=-1;
        for(int i=0;i<all.length();i++){
            JSONObject profile=all.optJSONObject(i);
            labels[i]=profile.optString("name","Facial")+"\n"+profile.optString("ip","")+":"+profile.optInt("port",80);
            if(profile.optString("id").equals(config.optString("active")))current=i;
        }
        new AlertDialog.Builder(this)
                .setTitle("Escolher equipamento")
                .setSingleChoiceItems(labels,current,(dialog,choice)->{
                    try{
                        // The choice is saved before any view changes, so a failed save leaves the
                        // current device selected.
                        JSONObject changed=new JSONObject(config.toString());
                        changed.put("active",all.optJSONObject(choice).getString("id"));
                        savedSettings.save(changed);config=changed;refreshEquipmentPicker();
                        // The previous device's editor and search results are dropped; shown
                        // events are reset by loadEquipment when the connection fields change.
                        selectedUser=null;editorGeneration++;searchName.setText("");searchApartment.setText("");clearPanel(searchResults);
                        dialog.dismiss();
                        Toast.makeText(this,"Equipamento selecionado.",Toast.LENGTH_SHORT).show();
                    }catch(Exception error){showError(error);}
                })
                .setNegativeButton("Cancelar",null)
                .show();
    }

    /**
     * Validation order: an opened config, a parseable endpoint through client(), the RTSP port, an
     * existing condo, a non-empty name. The first failure is shown and nothing is saved.
     */
    private void saveEquipment(){
        try{
            if(config==null)throw new IOException("As configurações existentes não puderam ser abertas. Não foram sobrescritas.");
            client();
            int rtsp=LiveAccess.port(rtspPort.getText().toString());
            if(deviceCondoIds.isEmpty())throw new IOException("Cadastre o condomínio antes do equipamento.");
            String condoId=deviceCondoIds.get(deviceCondo.getSelectedItemPosition());
            String equipmentName=this.equipmentName.getText().toString().trim();
            if(equipmentName.isEmpty())throw new IOException("Informe um nome para o equipamento.");
            JSONObject changed=new JSONObject(config.toString());
            JSONArray devices=changed.getJSONArray("profiles");
            // A new profile gets a random UUID. dataKey keeps the existing key when editing, or
            // falls back to this id, so contacts saved earlier stay attached to the same profile.
            String id=editingEquipmentId.isEmpty()?UUID.randomUUID().toString():editingEquipmentId;
            // Host and port come from the parsed endpoint rather than the raw text. The user name
            // is trimmed; the password is stored as typed.
            JSONObject saved=new JSONObject().put("id",id).put("condoId",condoId).put("name",equipmentName)
                    .put("ip",endpoint().host).put("port",endpoint().port).put("rtspPort",rtsp)
                    .put("rtspStream",rtspStream.getSelectedItemPosition())
                    .put("https",endpoint().tls)
                    .put("mode",endpoint().ddns?"ddns":endpoint().publicIp?"public":"local")
                    .put("dataKey",activeDeviceKey.isEmpty()?id:activeDeviceKey)
                    .put("user",user.getText().toString().trim()).put("password",password.getText().toString());
            boolean replaced=false;
            // An existing profile with the same id is replaced in place; otherwise the new one is
            // appended.
            for(int i=0;i<devices.length();i++)if(devices.getJSONObject(i).getString("id").equals(id)){devices.put(i,saved);replaced=true;break;}
            if(!replaced)devices.put(saved);
            // The saved device and its condo become the active selection.
            changed.put("activeCondo",condoId).put("active",id);
            savedSettings.save(changed);config=changed;refreshCondoHeader();editingEquipmentId=id;refreshEquipmentPicker();
            refreshDeviceRows();notice("Equipamento salvo. Endereço, porta, protocolo e credenciais serão lembrados neste aparelho.");
        }catch(Exception error){showError(error);}
    }

    /**
     * Removes only the profile entry from config. CondoConfig.normalizeActive adjusts the active
     * selection, and this code leaves local contacts and portraits under the removed device's data
     * key untouched.
     */
    private void removeEquipment(){
        if(editingEquipmentId.isEmpty()){showError(new IOException("Selecione um equipamento salvo."));return;}
        new AlertDialog.Builder(this)
                .setTitle("Remover equipamento do aplicativo?")
                .setMessage(equipmentName.getText()+"\nIsso remove apenas a configuração salva neste celular.")
                .setNegativeButton("Cancelar",null)
                .setPositiveButton("Remover",(dialog,choice)->{
                    try{
                        JSONObject changed=new JSONObject(config.toString());
                        JSONArray all=changed.getJSONArray("profiles");
                        JSONArray remaining=new JSONArray();
                        for(int i=0;i<all.length();i++)if(!all.getJSONObject(i).getString("id").equals(editingEquipmentId))remaining.put(all.getJSONObject(i));
                        changed.put("profiles",remaining);CondoConfig.normalizeActive(changed);savedSettings.save(changed);config=changed;
                        // The form goes back to its defaults, and refreshEquipmentPicker then
                        // loads whichever profile is active after the removal.
                        editingEquipmentId="";activeDeviceKey="";lastProtocolSelection=0;devicePort.setText("80");deviceProtocol.setSelection(0);addressType.setSelection(0);equipmentName.setText("Facial principal");ip.setText("192.168.1.26");user.setText("admin");password.setText("");refreshEquipmentPicker();refreshDeviceRows();
                        notice("Equipamento removido do aplicativo.");
                    }catch(Exception error){showError(error);}
                })
                .show();
    }

    private LocalClient client(){
        // On the connection panel the typed form can be used without a saved profile, so unsaved
        // devices can be tested; elsewhere an active profile id is required.
        if(visiblePanel!=connection&&(config==null||config.optString("active").isEmpty()))throw new IllegalArgumentException("Selecione ou cadastre um facial neste condomínio.");
        // Credentials are taken from the form as typed, without the trimming saveEquipment applies
        // to the user name.
        return new LocalClient(endpoint(),user.getText().toString(),password.getText().toString());
    }

    /**
     * Test connection: the device version is read on the worker and shown in a dialog, or the
     * error text is shown instead.
     */
    private void read(boolean ignoredSave){final LocalClient client;try{client=client();}catch(Exception e){showError(e);return;}execute(()->{String version=client.version();return "Conectado. Versão do facial:\n"+version;});}

    /**
     * Builds the client from a stored profile instead of the form; used for actuation and batch
     * enrollment, where several devices may be addressed.
     */
    private LocalClient clientForProfile(JSONObject profile){return new LocalClient(DeviceEndpoint.parse(profile.optString("ip"),
            String.valueOf(profile.optInt("port",80)),profile.optBoolean("https",false),
            profile.optString("mode","local").equals("ddns"),profile.optString("mode","local").equals("public")),
            profile.optString("user"),profile.optString("password"));}

    /**
     * Builds the resident payload and copies every profile from profiles() on the UI thread, then
     * asks on which devices to enroll, with the active one preselected. A final confirmation runs
     * BatchEnrollment with a journal stored in enrollmentJournal, and its report is shown even
     * when incomplete.
     */
    private void confirm(boolean ignoredExisting){
        if(busy)return;
        final BatchEnrollment.Payload payload;
        final String condoId;
        final List<JSONObject> selectedProfiles=new ArrayList<>();
        try{
            // Missing config or contact book stops before any dialog, so no device is contacted.
            if(config==null||residents==null)throw new IOException("Dados locais indisponíveis.");
            payload=new BatchEnrollment.Payload(name.getText().toString(),apartment.getText().toString(),
                    cellphone.getText().toString(),photo,newTag.code());
            condoId=config.getString("activeCondo");
            JSONArray all=profiles();
            for(int i=0;i<all.length();i++){JSONObject p=all.getJSONObject(i);selectedProfiles.add(new JSONObject(p.toString()));}
            if(selectedProfiles.isEmpty())throw new IOException("Cadastre um equipamento neste condomínio.");
        }catch(Exception error){showError(error);return;}
        String[] names=new String[selectedProfiles.size()];boolean[] checked=new boolean[selectedProfiles.size()];
        for(int i=0;i<selectedProfiles.size();i++){JSONObject p=selectedProfiles.get(i);names[i]=p.optString("name","Facial");checked[i]=p.optString("id").equals(config.optString("active"));}
        AlertDialog picker=new AlertDialog.Builder(this).setTitle("Cadastrar em quais equipamentos?")
                .setMultiChoiceItems(names,checked,(d,which,value)->checked[which]=value)
                .setNegativeButton("Cancelar",null).setNeutralButton("Marcar todos",null).setPositiveButton("Continuar",null).create();
        picker.setOnShowListener(shown->{
            picker.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v->{
                // The checked array is updated directly as well as the list rows, so the Continue
                // handler sees the change.
                for(int i=0;i<checked.length;i++){checked[i]=true;picker.getListView().setItemChecked(i,true);}
            });
            // Continue is rebound after show, so an empty selection shows an error while the
            // picker stays open.
            picker.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
                List<BatchEnrollment.Target> targets=new ArrayList<>();
                List<String> targetNames=new ArrayList<>();
                try{
                    for(int i=0;i<selectedProfiles.size();i++)if(checked[i]){
                        JSONObject profile=selectedProfiles.get(i);
                        final String device=profile.optString("dataKey",profile.optString("ip"));
                        // Each target gets a callback that saves the contact and portrait under
                        // that profile's own data key, with the device-assigned user id.
                        targets.add(new BatchEnrollment.Target(profile.getString("id"),profile.optString("name","Facial"),
                                profile.getString("condoId"),clientForProfile(profile),(user,picture)->{
                                    saveContact(device,user.id,user.name,payload.apt,payload.phone);portraits.save(device,user.id,user.name,picture);
                                }));
                        targetNames.add(profile.optString("name","Facial"));
                    }
                    if(targets.isEmpty())throw new IOException("Selecione pelo menos um equipamento.");
                }catch(Exception error){showError(error);return;}
                // The picker closes only once at least one target was built.
                picker.dismiss();
                new AlertDialog.Builder(this).setTitle("Confirmar cadastro")
                        .setMessage(payload.name+"\nApartamento "+payload.apt+"\n\nEnviar para:\n"+String.join("\n",targetNames))
                        .setNegativeButton("Voltar",null)
                        .setPositiveButton("Cadastrar",(confirmed,option)->background(
                                ()->BatchEnrollment.run(condoId,targets,payload,new BatchEnrollment.Journal(){
                                    public JSONObject load()throws Exception{return enrollmentJournal.load();}
                                    public void save(JSONObject value)throws Exception{enrollmentJournal.save(value);}
                                }),batch->{
                                    clearPanel(searchResults);
                                    // The form is cleared only when every target completed, so a
                                    // partial result keeps the draft for retrying.
                                    if(batch.complete){
                                        name.setText("");apartment.setText("");cellphone.setText("");newTag.value.setText("");photo=null;
                                        preview.setImageResource(R.drawable.resident_avatar);photoInfo.setText("Toque na foto para adicionar ou alterar.");
                                    }
                                    new AlertDialog.Builder(this).setTitle(batch.complete?"Cadastros confirmados":"Confira cada equipamento")
                                            .setMessage(batch.text()).setPositiveButton("OK",null).show();
                                })).show();
            });
        });
        picker.show();
    }

    /**
     * Holds the TAG text field, the HEX/DEC spinner and the read button. code() returns "" for
     * blank text; otherwise it converts the trimmed text through ManagementClient.tagCode, passing
     * true when DEC (position 1) is selected.
     */
    final class TagInput {
        final EditText value; final Spinner format; Button read;
        TagInput(EditText value, Spinner format) { this.value = value; this.format = format; }
        String code() { String text = value.getText().toString().trim();
            return text.isEmpty() ? "" : ManagementClient.tagCode(text, format.getSelectedItemPosition() == 1); }
    }

    private TagInput tagInput(LinearLayout parent) {
        parent.addView(text("TAG (opcional)",14));
        LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); parent.addView(row);
        EditText value=new EditText(this); value.setSingleLine(true); value.setTextSize(16); value.setTextColor(Color.rgb(32,33,38));
        // Save is disabled on the view; the registration TAG is instead kept through
        // onSaveInstanceState as "newTag" and "newTagFormat".
        value.setSaveEnabled(false);
        value.setHint("Código da TAG"); value.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        value.setPadding(dp(12),0,dp(12),0); value.setBackground(rounded(Color.WHITE,Color.rgb(218,221,229),10));
        row.addView(value,new LinearLayout.LayoutParams(0,dp(48),1)); controls.add(value);
        Spinner format=new Spinner(this); ArrayAdapter<String> formatAdapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,new String[]{"HEX","DEC"});
        formatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        format.setAdapter(formatAdapter); row.addView(format,new LinearLayout.LayoutParams(dp(84),dp(48))); controls.add(format);
        TagInput input=new TagInput(value,format); input.read=button(parent,"Ler TAG no facial",false); styleAction(input.read,Color.rgb(51,54,66),Color.WHITE);
        input.read.setOnClickListener(v->readTag(input));
        return input;
    }

    /**
     * Reads the user's current cards first, then opens a full-screen dialog with a WebView on the
     * device's own web panel. After the user saves a card there, "Conferir TAG" re-reads the cards
     * and reports the codes absent from the first reading.
     */
    private void openTagWeb(ManagementClient.User user) {
        // Ignored while busy or while a panel dialog is already open.
        if (busy || tagWebDialog != null) return;
        final String device = deviceKey();
        final LocalClient client;
        try { client = client(); }
        catch (Exception error) { showError(error); return; }
        background(() -> new ManagementClient(client).cards(user), existingCards -> {
            final String webUser = this.user.getText().toString();
            final String webPassword = password.getText().toString();
            // Snapshot of the card codes before the panel opens; verify compares against it.
            final Set<String> originalCodes = new HashSet<>();
            for (ManagementClient.Card card : existingCards) originalCodes.add(card.code);
            LinearLayout panel = new LinearLayout(this);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setBackgroundColor(Color.WHITE);
            TextView title = text("TAG de " + user.name + " · ID " + user.id +
                    "\nNo painel: Usuários → este cadastro → Cartão → Ler cartão. Salve e toque em Conferir.", 13);
            title.setPadding(dp(12), dp(8), dp(12), dp(8));
            panel.addView(title);
            TextView warning = text("Carregando painel do facial…", 13);
            warning.setPadding(dp(12),dp(6),dp(12),dp(6));
            panel.addView(warning);
            LinearLayout primaryActions = new LinearLayout(this);
            panel.addView(primaryActions);
            Button back = button(primaryActions, "Voltar", true);
            Button check = button(primaryActions, "Conferir TAG", true);
            LinearLayout secondaryActions = new LinearLayout(this);
            panel.addView(secondaryActions);
            Button reload = button(secondaryActions, "Recarregar", false);
            Button browser = button(secondaryActions, "Abrir no navegador", false);
            // One-element arrays let the anonymous WebViewClient and the lambdas change these
            // flags.
            final boolean[] failed = {false};
            final boolean[] authenticated = {false};
            WebView web = new WebView(this);
            tagWebView = web;
            // Scripts and DOM storage are enabled for the panel, while file and content access,
            // mixed content and extra windows are turned off.
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setDomStorageEnabled(true);
            web.getSettings().setAllowFileAccess(false);
            web.getSettings().setAllowContentAccess(false);
            web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            web.getSettings().setSupportMultipleWindows(false);
            web.getSettings().setUseWideViewPort(true);
            web.getSettings().setLoadWithOverviewMode(true);
            web.setWebViewClient(new WebViewClient() {
                // Each new page clears the failure flag so a reload can show the normal loading
                // text again.
                public void onPageStarted(WebView view, String url, Bitmap icon) {
                    failed[0] = false;
                    warning.setText("Carregando painel do facial…");
                }
                // The finished message is written only when no error was recorded, so an error
                // text is not overwritten.
                public void onPageFinished(WebView view, String url) {
                    if (!failed[0]) warning.setText("Carregamento encerrado. Se a página estiver branca, use Recarregar ou Abrir no navegador. Cadastre e salve o cartão antes de conferir.");
                }
                // Only main-frame errors are reported; failures of images or scripts do not change
                // the message.
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if (request.isForMainFrame()) {
                        failed[0] = true;
                        warning.setText("Não foi possível abrir o painel. Erro " + error.getErrorCode() +
                                ". Use Recarregar ou Abrir no navegador.");
                    }
                }
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                    if (request.isForMainFrame()) {
                        failed[0] = true;
                        warning.setText("O painel respondeu HTTP " + response.getStatusCode() +
                                ". Use Recarregar ou Abrir no navegador.");
                    }
                }
                // Any certificate error cancels the load and sends the user to the browser
                // instead.
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    handler.cancel();
                    failed[0] = true;
                    warning.setText("O certificado HTTPS do facial não foi aceito. Abra no navegador para verificar o acesso.");
                }
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                    // Credentials go only once, and only to the selected device's origin.
                    if (client.host().equalsIgnoreCase(host) &&
                            LocalWebOrigin.allowed(client.origin(), view.getUrl()) && !authenticated[0]) {
                        authenticated[0] = true;
                        handler.proceed(webUser, webPassword);
                        return;
                    }
                    handler.cancel();
                    failed[0] = true;
                    warning.setText("Autenticação do painel recusada. Verifique o acesso pelo navegador.");
                }
                // Navigation to any address outside the device's origin is blocked; the message is
                // shown only for main-frame requests.
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    boolean blocked = !LocalWebOrigin.allowed(client.origin(), request.getUrl().toString());
                    if (blocked && request.isForMainFrame()) {
                        failed[0] = true;
                        warning.setText("O painel tentou abrir um endereço diferente do facial selecionado.");
                    }
                    return blocked;
                }
                // Older two-argument overload with the same origin rule, for WebView versions that
                // still call it.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return !LocalWebOrigin.allowed(client.origin(), url);
                }
                // Subresource requests to another origin get an empty text/plain response, so they
                // never reach the network.
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    if (!LocalWebOrigin.allowed(client.origin(), request.getUrl().toString()))
                        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                    return null;
                }
            });
            panel.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            tagWebDialog = dialog;
            dialog.setContentView(panel, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            dialog.setCanceledOnTouchOutside(false);
            // processed makes verify run once even if "Conferir TAG" is tapped repeatedly.
            final boolean[] processed = {false};
            Runnable verify = () -> {
                if (processed[0]) return;
                processed[0] = true;
                // Dismissing first runs the dismiss listener, which destroys the WebView before
                // the device is queried.
                dialog.dismiss();
                if (isDestroyed()) return;
                background(() -> {
                    ManagementClient management = new ManagementClient(client);
                    ManagementClient.User current = management.readUser(user.id);
                    // Stops if the name under this id changed in the panel, so cards are not
                    // reported for a different person.
                    if (!current.name.equals(user.name))
                        throw new IOException("O nome do cadastro mudou no painel. Faça uma nova consulta.");
                    return management.cards(current);
                }, updatedCards -> background(() -> new ManagementClient(client).readUser(user.id), refreshed -> {
                    // If the same user is being edited, only the label of known tags is updated,
                    // keeping unsaved edits; otherwise the editor is reopened.
                    if (editorEditing && selectedUser != null && selectedUser.id.equals(refreshed.id)) {
                        List<String> current = new ArrayList<>();
                        for (ManagementClient.Card card : updatedCards) current.add(card.code);
                        if (editorKnownTags != null)
                            editorKnownTags.setText("Cadastradas: " + String.join("; ", current));
                    } else {
                        openEditor(client, refreshed, device);
                    }
                    // New codes are those absent from originalCodes. For example, a snapshot {A1}
                    // and a reading {A1, B2} report B2 alone.
                    List<String> added = new ArrayList<>();
                    for (ManagementClient.Card card : updatedCards)
                        if (!originalCodes.contains(card.code)) added.add(card.code);
                    if (added.isEmpty())
                        notice("Nenhuma TAG nova foi confirmada. Confira se salvou o cartão no cadastro correto no painel.");
                    else
                        notice("TAG confirmada no facial para " + refreshed.name + ":\n" + String.join("\n", added));
                }));
            };
            // Reloading resets the one-time login, so the panel can authenticate once more.
            reload.setOnClickListener(v -> {authenticated[0] = false; web.reload();});
            browser.setOnClickListener(v -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(client.origin() + "/")));
                    warning.setText("No navegador, cadastre e salve a TAG. Volte ao app e toque em Conferir TAG.");
                } catch (ActivityNotFoundException error) {
                    warning.setText("Nenhum navegador disponível neste celular.");
                }
            });
            // Back walks the WebView history before it closes the dialog.
            back.setOnClickListener(v -> {
                if (web.canGoBack()) web.goBack(); else dialog.dismiss();
            });
            check.setOnClickListener(v -> verify.run());
            // Releases the WebView and clears both fields, so openTagWeb can open a new panel.
            dialog.setOnDismissListener(v -> {
                web.stopLoading();
                web.destroy();
                tagWebView = null;
                tagWebDialog = null;
            });
            dialog.show();
            if (dialog.getWindow() != null)
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The panel is loaded only after the dialog is shown and sized to the full screen.
            web.loadUrl(client.origin() + "/");
        });
    }

    /**
     * Asks the device to read a physical TAG and fills target with the code. busy is set directly
     * rather than through background, and a countdown updates every second until the worker
     * returns.
     */
    private void readTag(TagInput target) {
        if (busy) return;
        final LocalClient client;
        try { client = client(); } catch (Exception error) { showError(error); return; }
        new AlertDialog.Builder(this).setTitle("Ler TAG no facial?")
                .setMessage("Aguarde o facial solicitar a aproximação e apresente somente a TAG desejada. O código será preenchido no formulário. O vínculo só será gravado ao tocar em Salvar.")
                .setNegativeButton("Voltar", null)
                .setPositiveButton("Iniciar leitura", (dialog, option) -> {
                    // The 65 000 ms given to Capture is the same 65 s the countdown subtracts
                    // from; changing one means changing the other.
                    final LocalClient.Capture capture = new LocalClient.Capture(65_000L);
                    activeCapture = capture;
                    // Disables every control, so nothing else runs on the worker while the capture
                    // waits.
                    setBusy(true);
                    TextView message = text("Conectando ao facial…", 15);
                    message.setPadding(dp(24), dp(16), dp(24), dp(16));
                    AlertDialog waiting = new AlertDialog.Builder(this).setTitle("Leitura da TAG")
                            .setView(message).setNegativeButton("Cancelar",
                                    (cancelDialog, cancelKey) -> capture.cancel()).create();
                    waiting.setCanceledOnTouchOutside(false);
                    waiting.setOnCancelListener(cancelDialog -> capture.cancel());
                    waiting.show();
                    final long started = SystemClock.elapsedRealtime();
                    final Runnable[] tick = new Runnable[1];
                    // Updates the progress text and the remaining seconds once per second.
                    tick[0] = () -> {
                        if (activeCapture != capture || isDestroyed()) return;
                        // Remaining seconds never go below zero. For example, 20 500 ms elapsed
                        // gives 65 − 20 = 45 s.
                        long remaining = Math.max(0, 65 - (SystemClock.elapsedRealtime() - started) / 1000);
                        message.setText("Etapa: " + capture.progress() +
                                "\n\nAproxime a TAG quando o facial solicitar. Se não concluir, aguarde o diagnóstico ao final do prazo.");
                        waiting.setTitle("Leitura da TAG · " + remaining + " s");
                        // The tick stops rescheduling once another capture replaced this one or
                        // the activity is destroyed; completion also removes it.
                        connectionHandler.postDelayed(tick[0], 1000);
                    };
                    connectionHandler.post(tick[0]);
                    worker.execute(() -> {
                        String detected = null;
                        String failure = null;
                        try {
                            // The callback fires when the device has accepted the request and
                            // changes the text only while this capture is still current.
                            detected = client.readRemoteTag(capture, () -> runOnUiThread(() -> {
                                if (activeCapture == capture && !isDestroyed())
                                    message.setText("Solicitação enviada. Aguarde o facial pedir a TAG e aproxime-a do leitor.\n\nApós a leitura, toque em Salvar no cadastro.");
                            }));
                        } catch (Exception error) {
                            failure = error(error);
                        }
                        String result = detected;
                        String problem = failure;
                        // On the UI thread the countdown is stopped and busy cleared before the
                        // outcome is shown. Cancellation wins over both failure and result, so a
                        // cancelled read never writes a code.
                        runOnUiThread(() -> {
                            connectionHandler.removeCallbacks(tick[0]);
                            if (isDestroyed()) return;
                            waiting.dismiss();
                            activeCapture = null;
                            setBusy(false);
                            if (capture.isCancelled()) {
                                Toast.makeText(this, "Leitura cancelada. Código anterior mantido.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (problem != null) {
                                AlertDialog.Builder failed = new AlertDialog.Builder(this)
                                        .setTitle("Leitura não concluída").setMessage(problem)
                                        .setPositiveButton("OK", null);
                                // When the editor is open on a user, a failed read also offers the
                                // device web panel as a fallback.
                                if (visiblePanel == editorPanel && selectedUser != null)
                                    failed.setNeutralButton("Usar painel do facial",
                                            (failureDialog, choice) -> openTagWeb(selectedUser));
                                failed.show();
                                return;
                            }
                            target.value.setText(result);
                            // The read code is written with the format reset to HEX (position 0).
                            target.format.setSelection(0);
                            Toast.makeText(this, "TAG lida. Toque em Salvar para cadastrar.", Toast.LENGTH_LONG).show();
                        });
                    });
                })
                .show();
    }

    /**
     * Shows one panel and applies per-panel side effects. Leaving actuation stops video. Returning
     * home discards events and search results and reloads the active profile into the form,
     * replacing unsaved connection edits; home then runs a connection check.
     */
    private void showPanel(LinearLayout panel){
        if(livePreview!=null&&panel!=actuationPanel)livePreview.stop();
        if(panel==home){
            eventsGeneration++;
            accessHistory.clear();
            if(eventsRows!=null)clearPanel(eventsRows);
            if(searchName!=null)searchName.setText("");
            if(searchApartment!=null)searchApartment.setText("");
            if(searchResults!=null)clearPanel(searchResults);
        }
        if(panel==home&&config!=null){
            JSONArray all=profiles();
            if(all!=null)for(int i=0;i<all.length();i++){
                JSONObject profile=all.optJSONObject(i);
                if(profile!=null&&profile.optString("id").equals(config.optString("active"))){loadEquipment(profile);break;}
            }
        }
        // Every listed section is hidden except the target; null checks allow calls before
        // onCreate has built all sections.
        for(LinearLayout child:new LinearLayout[]{home,connection,registration,usersPanel,editorPanel,
                settingsMenu,condoPanel,devicesPanel,visitPanel,visitsListPanel,eventsPanel,consultMenu,actuationPanel})
            if(child!=null)child.setVisibility(child==panel?View.VISIBLE:View.GONE);
        // The fade and slide-in plays only when the panel actually changes, not when the same
        // panel is shown again.
        if(panel!=visiblePanel){
            panel.animate().cancel();
            panel.setAlpha(0);
            panel.setTranslationY(dp(10));
            panel.animate().alpha(1).translationY(0).setDuration(180).setInterpolator(new DecelerateInterpolator()).start();
            visiblePanel=panel;
        }
        if(scroll!=null)scroll.scrollTo(0,0);if(backHome!=null)backHome.setVisibility(panel==home?View.GONE:View.VISIBLE);
        if(result!=null)result.setVisibility(View.GONE);
        // The status line under the back button is visible only on the connection panel.
        if(status!=null)status.setVisibility(panel==connection?View.VISIBLE:View.GONE);
        if(panel==home&&resumed)checkConnection();
    }
    /**
     * Before removing the children, drops from controls every view whose parent chain reaches this
     * layout, so setBusy stops toggling views that are about to be discarded.
     */
    private void clearPanel(LinearLayout parent){
        controls.removeIf(view->{
            for(ViewParent p=view.getParent();p!=null;p=p.getParent())if(p==parent)return true;
            return false;
        });
        parent.removeAllViews();
    }
    /**
     * Task is a job returning a value or throwing; Done receives that value on the UI thread.
     */
    interface Task<T>{T run() throws Exception;}
    interface Done<T>{void accept(T value);}
    /**
     * Silently does nothing while busy. Otherwise it sets busy, runs the task on worker, and on
     * the UI thread clears busy before calling done, so done may start another job. A failure
     * turns the message from error() into an error dialog, and done is not called. Nothing runs
     * after the activity is destroyed.
     */
    private <T> void background(Task<T> task, Done<T> done) {if(busy)return;setBusy(true);status.setText("Aguarde a resposta do facial…");worker.execute(()->{T value=null;String failure=null;try{value=task.run();}catch(Exception error){failure=error(error);}T finalValue=value;String finalFailure=failure;runOnUiThread(()->{if(isDestroyed())return;setBusy(false);if(finalFailure!=null){showError(new IOException(finalFailure));return;}status.setText("Consulta concluída");done.accept(finalValue);});});}

    /**
     * Validates the search terms, then fetches every user from the device and keeps those whose
     * name and locally stored apartment pass ResidentSearch.matches. The first page of results is
     * then rendered.
     */
    private void searchUsers(){final LocalClient client;try{client=client();ResidentSearch.validate(searchName.getText().toString(),searchApartment.getText().toString());}catch(Exception error){showError(error);return;}final String targetName=searchName.getText().toString(),targetApartment=searchApartment.getText().toString();final String device=deviceKey();background(()->{List<ManagementClient.User> result=new ArrayList<>();for(ManagementClient.User user:new ManagementClient(client).allUsers()){String apartment=contact(device,user.id,user.name).optString("apartment","");if(ResidentSearch.matches(user.name,apartment,targetName,targetApartment))result.add(user);}return result;},result->{clearPanel(searchResults);searchResults.addView(text(result.size()+" morador(es)",14));appendResidents(client,device,result,0);});}
    /**
     * Renders up to 50 residents per call. For example, 120 matches show 0–49 with "(50 de 120)",
     * then 50–99 with "(100 de 120)", then 100–119. A tap reads the user and opens the editor; a
     * long press offers open or delete, and while busy it is consumed without action.
     */
    private void appendResidents(LocalClient client,String device,List<ManagementClient.User> matches,int start){int stop=Math.min(start+50,matches.size());for(int i=start;i<stop;i++){final ManagementClient.User user=matches.get(i);JSONObject saved=contact(device,user.id,user.name);String apartment=saved.optString("apartment","");Button view=button(searchResults,user.name+(apartment.isEmpty()?"":"\nApartamento "+apartment),false);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);params.topMargin=dp(5);params.bottomMargin=dp(5);view.setLayoutParams(params);view.setMinHeight(dp(64));view.setSingleLine(false);view.setPadding(dp(12),dp(12),dp(12),dp(12));view.setOnClickListener(v->{if(!busy)background(()->new ManagementClient(client).readUser(user.id),loaded->openEditor(client,loaded,device));});view.setOnLongClickListener(v->{if(busy)return true;new AlertDialog.Builder(this).setTitle(user.name).setItems(new String[]{"Abrir morador","Excluir morador"},(dialog,choice)->{if(choice==0)background(()->new ManagementClient(client).readUser(user.id),loaded->openEditor(client,loaded,device));else confirmDelete(client,user,device);}).show();return true;});}if(stop<matches.size()){Button more=button(searchResults,"Mostrar mais moradores ("+stop+" de "+matches.size()+")",false);more.setOnClickListener(v->{controls.remove(more);searchResults.removeView(more);appendResidents(client,device,matches,stop);});}}

    /**
     * Clears the result line and shows the text in a dialog.
     */
    private void notice(String text){result.setText("");new AlertDialog.Builder(this).setTitle("Resultado").setMessage(text).setPositiveButton("OK",null).show();}

    /**
     * Inputs are enabled only in edit mode when idle. Edit, block, delete and tag-delete buttons
     * work only in view mode when idle. Save works only in edit mode and reads "Salvando…" while a
     * save runs. Returns before the first editor is built, since setBusy calls it at any time.
     */
    private void applyEditorMode(){
        if(editorEditButton==null)return;
        for(Button delete:tagDeleteButtons)delete.setEnabled(!busy&&!editorEditing);
        for(View input:editorInputs)input.setEnabled(editorEditing&&!busy);
        editorEditButton.setEnabled(!busy&&!editorEditing);
        editorEditButton.setAlpha(editorEditing?.5f:1f);
        editorSaveButton.setText(busy&&editorEditing?"Salvando…":"Salvar");
        editorSaveButton.setEnabled(!busy&&editorEditing);
        editorSaveButton.setAlpha(editorEditing?1f:.55f);
        if(blockUserButton!=null)blockUserButton.setEnabled(!busy&&!editorEditing);
        if(deleteUserButton!=null)deleteUserButton.setEnabled(!busy&&!editorEditing);
    }

    /**
     * Rebuilds the editor panel for one user in view mode. A new generation drops loads for any
     * earlier user, and the portrait and cards then load asynchronously.
     */
    private void openEditor(LocalClient client,ManagementClient.User user,String device){
        selectedUser=user;tagDeleteButtons.clear();editPhoto=null;editorEditing=false;editorInputs.clear();clearPanel(editorPanel);showPanel(editorPanel);
        final long generation=++editorGeneration;
        final ManagementClient management=new ManagementClient(client);
        // The header's lambdas are created before the save action and TAG field exist, so these
        // one-element arrays let them reach values assigned further down.
        final Runnable[] save=new Runnable[]{()->{}};
        final TagInput[] fields=new TagInput[1];
        JSONObject existing=contact(device,user.id,user.name);
        final boolean visit="visit".equals(existing.optString("kind"));
        // The left button enters edit mode and clears the TAG field; Save runs only while editing.
        editPreview=residentHeader(editorPanel,visit?"Visita":"Morador",
                ()->{editorEditing=true;fields[0].value.setText("");fields[0].value.setHint("Nova TAG, se necessário");applyEditorMode();},
                ()->{if(editorEditing)save[0].run();},true);
        // Taken from lastHeader* right after residentHeader, before anything else can build
        // another header.
        editorEditButton=lastHeaderLeft;editorSaveButton=lastHeaderSave;editorEditButton.setText("Editar");editorSaveButton.setText("Salvar");
        editorInputs.add(editPreview);editorInputs.add(lastHeaderCamera);
        LinearLayout userActions=new LinearLayout(this);editorPanel.addView(userActions);
        // The block button offers the opposite of the current state, where status 1 is blocked.
        blockUserButton=button(userActions,user.status==1?"Desbloquear":"Bloquear",true);styleAction(blockUserButton,user.status==1?Color.rgb(27,121,75):Color.rgb(65,68,80),Color.WHITE);
        deleteUserButton=button(userActions,"Excluir",true);styleAction(deleteUserButton,Color.rgb(255,234,237),Color.rgb(173,23,43));
        blockUserButton.setOnClickListener(v->confirmBlock(client,user,device));
        deleteUserButton.setOnClickListener(v->confirmDelete(client,user,device));
        TextView blockState=text(user.status==1?"●  Bloqueado":"●  Não bloqueado",12);blockState.setTextColor(user.status==1?Color.rgb(185,25,45):Color.rgb(25,124,70));
        editorPanel.addView(blockState);
        if("visit".equals(existing.optString("kind"))){editorPanel.addView(text("Visita • Responsável: "+existing.optString("responsible"),14));editorPanel.addView(text("Início: "+VisitRules.display(user.validFrom)+"\nFim: "+VisitRules.display(user.validTo),14));}
        EditText savedName=field(editorPanel,"Nome",user.name,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText apartmentValue=field(editorPanel,"Apartamento *",existing.optString("apartment",""),InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        EditText phoneValue=field(editorPanel,"Celular",existing.optString("phone",""),InputType.TYPE_CLASS_PHONE);
        editorInputs.add(savedName);editorInputs.add(apartmentValue);editorInputs.add(phoneValue);
        final TagInput tags=tagInput(editorPanel);fields[0]=tags;editorInputs.add(tags.value);editorInputs.add(tags.format);editorInputs.add(tags.read);editorTagInput=tags;
        tags.value.setHint("Carregando TAGs…");
        final TextView tagsLabel=text("",12);editorKnownTags=tagsLabel;editorPanel.addView(tagsLabel);
        editorTagList=new LinearLayout(this);editorTagList.setOrientation(LinearLayout.VERTICAL);editorPanel.addView(editorTagList);
        editPhotoInfo=text("Carregando foto…",12);
        editorPanel.addView(editPhotoInfo);
        // Validates apartment and phone through ResidentBook.validate and converts the TAG on the
        // UI thread. ResidentWorkflow.edit keeps the user's blocked state and saves the contact
        // and portrait through the callback. The outcome reopens the editor; a warning from it is
        // shown as an error instead of the saved toast.
        save[0]=()->{
            final String updatedName=savedName.getText().toString().trim();
            final String updatedApartment=apartmentValue.getText().toString().trim();
            final String updatedPhone=phoneValue.getText().toString().trim();
            final byte[] updatedPhoto=editPhoto;
            final String newTag;
            try{ResidentBook.validate(updatedApartment,updatedPhone);newTag=tags.code();if(residents==null)throw new IOException("Dados locais indisponíveis; não foram sobrescritos.");}
            catch(Exception error){showError(error);return;}
            background(()->new ResidentWorkflow(client).edit(user,updatedName,updatedApartment,updatedPhone,user.status==1,updatedPhoto,newTag,(updated,picture)->{saveContact(device,updated.id,updated.name,updatedApartment,updatedPhone);portraits.save(device,updated.id,updated.name,picture);}),
                    outcome->{openEditor(client,outcome.user,device);clearPanel(searchResults);if(outcome.warning!=null)showError(new IOException(outcome.warning));else Toast.makeText(this,"Morador salvo.",Toast.LENGTH_SHORT).show();});
        };
        applyEditorMode();
        loadResidentAssets(client,management,user,device,generation,tags,tagsLabel);
    }

    /**
     * Shows the locally stored portrait first, then asks the device; its portrait replaces the
     * local one only if it decodes. Cards are loaded last, and the tag rows are rebuilt only while
     * this editor generation is still shown.
     */
    private void loadResidentAssets(LocalClient client,ManagementClient management,ManagementClient.User user,String device,long generation,TagInput defaultTag,TextView pendingMessage){
        worker.execute(()->{
            byte[] saved=portraits.read(device,user.id,user.name);
            if(saved!=null)showPortrait(saved,generation);
            byte[] portrait=null;
            try{portrait=management.portrait(user);}catch(Exception ignored){}
            // The device portrait is kept locally only when it decodes as an image.
            if(portrait!=null){
                try{
                    Bitmap decoded=BitmapFactory.decodeByteArray(portrait,0,portrait.length);
                    if(decoded!=null){decoded.recycle();portraits.save(device,user.id,user.name,portrait);}
                    else portrait=null;
                }catch(Exception ignored){}
            }
            // "Foto indisponível" appears only when neither the local store nor the device gave a
            // picture.
            if(portrait!=null)showPortrait(portrait,generation);
            else if(saved==null)runOnUiThread(()->{if(!isDestroyed()&&generation==editorGeneration&&visiblePanel==editorPanel)editPhotoInfo.setText("Foto indisponível."); });
            List<ManagementClient.Card> cards=null;
            try{cards=management.cards(user);}catch(Exception ignored){}
            final List<ManagementClient.Card> loadedCards=cards;
            runOnUiThread(()->{
                if(isDestroyed()||generation!=editorGeneration||visiblePanel!=editorPanel)return;
                pendingMessage.setText(loadedCards==null?"TAGs não puderam ser consultadas.":
                        loadedCards.isEmpty()?"Nenhuma TAG cadastrada.":"TAGs cadastradas");
                // Rows and delete buttons are rebuilt from scratch, so applyEditorMode below
                // covers exactly the new buttons.
                editorTagList.removeAllViews();tagDeleteButtons.clear();
                if(loadedCards!=null){
                    int tagNumber=0;
                    for(ManagementClient.Card card:loadedCards){
                        tagNumber++;
                        LinearLayout tagRow=new LinearLayout(this);
                        tagRow.setGravity(Gravity.CENTER_VERTICAL);
                        editorTagList.addView(tagRow);
                        TextView tagText=text("TAG "+tagNumber+"\n"+card.code,15);
                        tagRow.addView(tagText,new LinearLayout.LayoutParams(0,dp(52),1));
                        Button delete=button(tagRow,"Excluir",false);
                        LinearLayout.LayoutParams deleteParams=new LinearLayout.LayoutParams(dp(100),dp(48));
                        deleteParams.leftMargin=dp(8);deleteParams.topMargin=dp(5);deleteParams.bottomMargin=dp(5);
                        delete.setLayoutParams(deleteParams);
                        tagText.setGravity(Gravity.CENTER_VERTICAL);tagText.setSingleLine(false);tagText.setPadding(dp(4),dp(8),0,dp(8));
                        tagText.setLayoutParams(new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
                        styleAction(delete,Color.rgb(255,234,237),Color.rgb(173,23,43));
                        tagDeleteButtons.add(delete);
                        delete.setContentDescription("Excluir TAG "+card.code);
                        // Each delete confirms first, removes a single card code, and reopens the
                        // editor with the device's result message.
                        delete.setOnClickListener(v->{
                            if(busy|| editorEditing)return;
                            new AlertDialog.Builder(this)
                                    .setTitle("Excluir TAG?")
                                    .setMessage("TAG: "+card.code+"\nMorador: "+user.name+"\nSomente esta TAG será excluída. O cadastro, a foto e as demais TAGs serão mantidos.")
                                    .setNegativeButton("Cancelar",null)
                                    .setPositiveButton("Excluir TAG",(confirm,choice)->background(()->management.deleteTag(user,card.code),deleted->{
                                        openEditor(client,user,device);
                                        Toast.makeText(this,deleted,Toast.LENGTH_LONG).show();
                                    }))
                                    .show();
                        });
                    }
                }
                // The TAG field hint is reset only in view mode, so text typed after entering edit
                // mode is not wiped.
                if(!editorEditing){
                    defaultTag.value.setText("");defaultTag.value.setHint("Nova TAG, se necessário");
                }
                applyEditorMode();
            });
        });
    }

    /**
     * Ignored when the editor changed, another panel is shown, or the user has already picked a
     * new photo, so a late portrait never replaces that selection.
     */
    private void showPortrait(byte[] bytes,long generation){
        runOnUiThread(()->{
            if(isDestroyed()||generation!=editorGeneration||visiblePanel!=editorPanel||editPhoto!=null)return;
            Bitmap bitmap=BitmapFactory.decodeByteArray(bytes,0,bytes.length);
            if(bitmap!=null){editPreview.setImageBitmap(bitmap);editPhotoInfo.setText("");}
        });
    }

    private void confirmDelete(LocalClient client,ManagementClient.User user,String device){
        // The local kind decides the dialog title and, after deletion, whether the visit list or
        // the resident search is shown.
        boolean remove="visit".equals(contact(device,user.id,user.name).optString("kind"));
        new AlertDialog.Builder(this)
                .setTitle(remove?"Excluir visita?":"Excluir usuário?")
                .setMessage(user.name+"\nApartamento: "+contact(device,user.id,user.name).optString("apartment","não informado")+"\nO cadastro, a foto e as TAGs serão removidos do facial.")
                .setNegativeButton("Cancelar",null)
                .setPositiveButton("Excluir",(dialog,choice)->background(()->{String deleted=new ManagementClient(client).delete(user);try{removeContact(device,user.id);portraits.remove(device,user.id);return deleted;}catch(Exception error){throw new IOException("Morador excluído no facial; dados locais ainda não foram totalmente removidos.");}},deleted->{selectedUser=null;editPhoto=null;editorGeneration++;clearPanel(searchResults);if(remove){showPanel(visitsListPanel);refreshVisits();}else showPanel(usersPanel);Toast.makeText(this,"Cadastro excluído.",Toast.LENGTH_SHORT).show();}))
                .show();
    }

    /**
     * Job returns the text that execute shows in the result dialog.
     */
    interface Job{String run() throws Exception;}
    /**
     * Like background but with no callback: success or failure both end in a dialog, titled
     * differently and with the status line set accordingly.
     */
    private void execute(Job job){if(busy)return;setBusy(true);result.setText("");status.setText("Aguarde a resposta do facial…");worker.execute(()->{String output;boolean success;try{output=job.run();success=true;}catch(Exception error){output=error(error);success=false;}String finalOutput=output;boolean finalSuccess=success;runOnUiThread(()->{if(isDestroyed())return;setBusy(false);status.setText(finalSuccess?"Operação concluída":"Operação sem confirmação completa");result.setText("");new AlertDialog.Builder(this).setTitle(finalSuccess?"Resultado":"Confira o resultado").setMessage(finalOutput).setPositiveButton("OK",null).show();});});}

    /**
     * Opens the system document picker restricted to images.
     */
    private void gallery(){try{Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT);intent.addCategory(Intent.CATEGORY_OPENABLE);intent.setType("image/*");startActivityForResult(intent,PICK);}catch(ActivityNotFoundException error){showError(new IOException("Não há seletor de imagens disponível no aparelho."));}}
    /**
     * Fixed content URI built from the package name; camera() and onActivityResult delete cache
     * camera.jpg around each capture.
     */
    private Uri cameraUri(){return Uri.parse("content://"+getPackageName()+".photos/camera.jpg");}
    /**
     * The stale file is deleted first. The output URI is granted for read and write and also
     * placed in ClipData, so the camera app receives the write permission along with the intent.
     */
    private void camera(){try{new File(getCacheDir(),"camera.jpg").delete();Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);intent.putExtra(MediaStore.EXTRA_OUTPUT,cameraUri());intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);intent.setClipData(ClipData.newRawUri("Foto de cadastro",cameraUri()));startActivityForResult(intent,CAMERA);}catch(ActivityNotFoundException error){showError(new IOException("Aplicativo de câmera não encontrado. Use Galeria."));}catch(Exception error){showError(error);}}

    /**
     * Copies the picked or captured image to import.jpg on the worker, refusing more than 30 MB
     * (31 457 280 bytes), then prepares it with PhotoTools. Registration and visit results are
     * also cached for recreation. Temporary files are deleted and camera grants revoked in every
     * outcome, and the routing flags captured at launch decide which preview receives the photo.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request!=PICK&&request!=CAMERA)return;if(result!=RESULT_OK){if(request==CAMERA){revokeUriPermission(cameraUri(),Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);new File(getCacheDir(),"camera.jpg").delete();}return;}Uri uri=request==CAMERA?cameraUri():data==null?null:data.getData();if(uri==null){showError(new IOException("Nenhuma foto recebida."));return;}final boolean forEdit=photoForEdit; final boolean forVisit=photoForVisit;if(forEdit&&selectedUser==null){showError(new IOException("Reabra o usuário para editar a foto."));return;}setBusy(true);(forVisit?visitPhotoInfo:forEdit?editPhotoInfo:photoInfo).setText("Preparando foto…");worker.execute(()->{File copied=new File(getCacheDir(),"import.jpg");byte[] selected=null;String problem=null;try{try(InputStream input=getContentResolver().openInputStream(uri);OutputStream output=new FileOutputStream(copied)){if(input==null)throw new IOException("Não foi possível abrir a foto.");byte[] buffer=new byte[8192];long copiedBytes=0;int count;while((count=input.read(buffer))!=-1){copiedBytes+=count;if(copiedBytes>30*1024*1024)throw new IOException("Selecione uma imagem de até 30 MB.");output.write(buffer,0,count);}}selected=PhotoTools.prepare(copied);if(!forEdit)try(OutputStream cached=new FileOutputStream(new File(getCacheDir(),forVisit?"visit.jpg":"prepared.jpg"))){cached.write(selected);}}catch(Exception error){problem=error(error);}finally{copied.delete();if(request==CAMERA)new File(getCacheDir(),"camera.jpg").delete();}String finalProblem=problem;byte[] finalPhoto=selected;runOnUiThread(()->{if(isDestroyed())return;setBusy(false);if(request==CAMERA)revokeUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);if(finalProblem!=null){(forVisit?visitPhotoInfo:forEdit?editPhotoInfo:photoInfo).setText("A foto anterior foi mantida.");showError(new IOException(finalProblem));return;}if(forVisit){visitPhoto=finalPhoto;visitPreview.setImageBitmap(BitmapFactory.decodeByteArray(visitPhoto,0,visitPhoto.length));visitPhotoInfo.setText("");return;}if(!forEdit){photo=finalPhoto;showPhoto();return;}editPhoto=finalPhoto;editPreview.setImageBitmap(BitmapFactory.decodeByteArray(editPhoto,0,editPhoto.length));editPhotoInfo.setText("Nova foto selecionada. Toque em Salvar.");});});}

    /**
     * Rotates the registration photo 90 degrees, re-encodes it as JPEG quality 90, prepares it
     * again and rewrites the cache. Both bitmaps are recycled, and the second only when
     * createBitmap returned a distinct object.
     */
    private void rotate(){if(photo==null){showError(new IOException("Selecione uma foto primeiro."));return;}Bitmap bitmap=BitmapFactory.decodeByteArray(photo,0,photo.length);Matrix matrix=new Matrix();matrix.setRotate(90);Bitmap rotated=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);File temporary=new File(getCacheDir(),"rotate.jpg");try{try(OutputStream output=new FileOutputStream(temporary)){rotated.compress(Bitmap.CompressFormat.JPEG,90,output);}photo=PhotoTools.prepare(temporary);try(OutputStream cached=new FileOutputStream(new File(getCacheDir(),"prepared.jpg"))){cached.write(photo);}showPhoto();}catch(Exception error){showError(error);}finally{temporary.delete();bitmap.recycle();if(rotated!=bitmap)rotated.recycle();}}

    /**
     * Decodes the current registration photo into the preview and clears the hint.
     */
    private void showPhoto(){preview.setImageBitmap(BitmapFactory.decodeByteArray(photo,0,photo.length));photoInfo.setText("");}
    /**
     * Marks the status line and shows the message with a button that copies it to the clipboard.
     */
    private void showError(Exception error){status.setText("Confira os dados");new AlertDialog.Builder(this).setTitle("Atenção").setMessage(error(error)).setNeutralButton("Copiar erro",(dialog,button)->((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Erro Acme Facial",error(error)))).setPositiveButton("OK",null).show();}
    /**
     * Exceptions without a message get a generic communication text.
     */
    private String error(Exception error){
        String message=error.getMessage();
        return message==null?"Falha de comunicação ou processamento. Tente consultar o ID.":message;
    }

    /**
     * Toggles every registered control, then reapplies the editor and audio rules, because the
     * blanket enable would otherwise turn on editor inputs in view mode or an audio button without
     * audio.
     */
    private void setBusy(boolean value){busy=value;if(workProgress!=null)workProgress.setVisibility(value?View.VISIBLE:View.GONE);for(View control:controls)control.setEnabled(!value);applyEditorMode();updateLiveAudioButton();}
    /**
     * A white rounded card, vertical, added full width to parent.
     */
    private LinearLayout section(LinearLayout parent){LinearLayout layout=new LinearLayout(this);layout.setOrientation(LinearLayout.VERTICAL);layout.setPadding(dp(12),dp(10),dp(12),dp(12));layout.setBackground(rounded(Color.WHITE,Color.rgb(221,223,229),20));parent.addView(layout,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));return layout;}
    private TextView text(String value,int sp){TextView view=new TextView(this);view.setText(value);view.setTextSize(sp);view.setTextColor(Color.rgb(32,33,38));view.setPadding(0,dp(5),0,dp(5));return view;}
    /**
     * Adds a label and a 48 dp single-line field. Save is disabled, so drafts that must survive
     * recreation are stored explicitly in onSaveInstanceState.
     */
    private EditText field(LinearLayout parent,String label,String value,int inputType){parent.addView(text(label,14));EditText field=new EditText(this);field.setSingleLine(true);field.setInputType(inputType);field.setText(value);field.setTextSize(16);field.setTextColor(Color.rgb(32,33,38));field.setSaveEnabled(false);field.setPadding(dp(12),0,dp(12),0);field.setBackground(rounded(Color.WHITE,Color.rgb(218,221,229),10));parent.addView(field,new LinearLayout.LayoutParams(MATCH_PARENT,dp(48)));controls.add(field);return field;}
    /**
     * half makes the button share the row by weight 1 in place of full width; every button is
     * registered in controls.
     */
    private Button button(LinearLayout parent,String label,boolean half){Button button=new Button(this);button.setText(label);button.setTextSize(half?13:15);button.setAllCaps(false);button.setTextColor(Color.WHITE);touchFeedback(button,rounded(Color.rgb(223,41,59),Color.rgb(223,41,59),11),0x35FFFFFF);LinearLayout.LayoutParams params=half?new LinearLayout.LayoutParams(0,dp(48),1):new LinearLayout.LayoutParams(MATCH_PARENT,dp(48));params.topMargin=dp(5);params.bottomMargin=dp(5);parent.addView(button,params);controls.add(button);return button;}
    /**
     * Rounds dp to pixels; for example, 48 dp at density 2.75 is 132 px.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
    /**
     * Throws as soon as a chunk would pass the limit. With a 150 000 limit, after 36 full reads
     * (147 456 bytes) another 4096-byte chunk makes 151 552 and fails.
     */
    private static byte[] readLimited(File file, int limit) throws IOException {try(InputStream input = new FileInputStream(file);ByteArrayOutputStream output = new ByteArrayOutputStream()){byte[] buffer = new byte[4096];int count;while((count = input.read(buffer)) != -1){if (output.size() + count > limit) throw new IOException("Foto excede limite.");output.write(buffer, 0, count);}return output.toByteArray();}}

    /**
     * Photo bytes are not put in the bundle; they come back from the cache files. The visit fields
     * are saved as visit0..visit5 in the same order onCreate reads them.
     */
    @Override protected void onSaveInstanceState(Bundle out){super.onSaveInstanceState(out);EditText[] draft={visitName,visitApartment,visitPhone,visitResponsible,visitFrom,visitTo};for(int i=0;i<draft.length;i++)out.putString("visit"+i,draft[i].getText().toString());out.putBoolean("photoForVisit",photoForVisit);out.putBoolean("visitOpen",visiblePanel==visitPanel);out.putString("ip",ip.getText().toString());out.putString("user",user.getText().toString());out.putString("newId",newId.getText().toString());out.putString("name",name.getText().toString());out.putString("apartment",apartment.getText().toString());out.putString("cellphone",cellphone.getText().toString());out.putString("newTag",newTag.value.getText().toString());out.putInt("newTagFormat",newTag.format.getSelectedItemPosition());out.putBoolean("registration",registration.getVisibility()==View.VISIBLE);out.putBoolean("photoForEdit",photoForEdit);}

    /**
     * Stops video, dismisses the panel dialog (whose listener destroys its WebView), removes all
     * handler posts, and stops both workers and any capture. Cached photos are deleted only when
     * finishing, so a recreation still finds them.
     */
    @Override public void onDestroy(){if(livePreview!=null)livePreview.stop();if(tagWebDialog!=null){tagWebDialog.setOnCancelListener(null);tagWebDialog.dismiss();}connectionHandler.removeCallbacksAndMessages(null);connectionWorker.shutdownNow();if(activeCapture!=null)activeCapture.cancel();worker.shutdownNow();if(isFinishing()){new File(getCacheDir(),"visit.jpg").delete();new File(getCacheDir(),"camera.jpg").delete();new File(getCacheDir(),"prepared.jpg").delete();}super.onDestroy();}
}
