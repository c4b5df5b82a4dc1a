package com.dalmero.player;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {
    static final int BG=StudioUi.BG,SURFACE=StudioUi.SURFACE,TEXT=StudioUi.TEXT,MUTED=StudioUi.MUTED,LIME=StudioUi.LIME;

    /**
     * A single worker thread, so connect attempts run one at a time, in order.
     */
    final ExecutorService work=Executors.newSingleThreadExecutor();

    Source source,editingSource;
    PlaylistForm playlistForm;
    TextView headerTitle;
    LinearLayout headerControls,body,titleSearchBox;
    Button languageButton,sourceBackButton,sourceTypeButton,updateButton;int brandWidth;Runnable headerDown;boolean ar,demo;
    /**
     * The generation token lets connect drop results that arrive after the user has moved on.
     */
    int generation=0;String page="home";

    void headerPill(Button b,int icon){b.setSingleLine(true);b.setHorizontallyScrolling(false);b.setMinWidth(0);b.setMinimumWidth(dp(44));b.setMinHeight(0);b.setMinimumHeight(0);b.setPadding(dp(14),0,dp(16),0);b.setBackground(StudioUi.navStates(this,22,false));b.setTextSize(14);Visuals.typography(b,500);b.setCompoundDrawablePadding(dp(8));b.setCompoundDrawablesRelative(Visuals.icon(this,icon,20,TEXT),null,null,null);}
    /**
     * The label is also the content description, so the control is still announced when its text
     * is not visible.
     */
    Button headerIcon(String label,int icon,Runnable action){Button b=button(label,action);b.setContentDescription(label);b.setMinWidth(0);b.setMinimumWidth(0);b.setMinHeight(0);b.setMinimumHeight(0);b.setPadding(dp(12),dp(6),dp(12),dp(6));b.setGravity(Gravity.CENTER);b.setSingleLine(true);b.setHorizontallyScrolling(false);b.setCompoundDrawablePadding(dp(8));b.setCompoundDrawablesRelative(Visuals.icon(this,icon,20,TEXT),null,null,null);return b;}
    /**
     * A wide screen gives 24% of the width, so a 1000dp screen gives a 240dp rail. Narrow screens
     * use a fixed 120dp.
     */
    int catalogRailWidth(){return dp(wide()?getResources().getConfiguration().screenWidthDp*.24f:120);}
    /**
     * 70% of the wide catalog rail: 1000dp × 0.24 × 0.7 = 168dp.
     */
    int liveRailWidth(){return dp(getResources().getConfiguration().screenWidthDp*.24f*.7f);}
    /**
     * Runs after layout, because the trailing margin is the measured width of headerControls plus
     * 12dp. The catalog on a wide screen starts the title past the rail plus 7dp; other pages
     * start it past the brand plus 24dp or 12dp. The login page is never realigned. When both
     * margins already match and there is no search box, nothing is reapplied; otherwise the search
     * box gets a copy of the title's params so it covers the same slot.
     */
    void alignCatalogHeader(){if(page.equals("login")||headerTitle==null||headerControls==null)return;FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)headerTitle.getLayoutParams();int leading=page.equals("catalog")&&wide()?catalogRailWidth()+dp(7):brandWidth+dp(wide()?24:12),trailing=headerControls.getWidth()+dp(12);if(lp.getMarginStart()==leading&&lp.getMarginEnd()==trailing&&titleSearchBox==null)return;lp.setMarginStart(leading);lp.setMarginEnd(trailing);headerTitle.setLayoutParams(lp);if(titleSearchBox!=null)titleSearchBox.setLayoutParams(new FrameLayout.LayoutParams(lp));}
    void primary(Button b){StudioUi.button(b);}

    /**
     * Only offered on the login page, and only once: it returns if the pill is already in this
     * header. Focus links are mirrored in Arabic so left and right still match what is on screen.
     */
    void offerUpdate(){if(!page.equals("login")||headerControls==null||languageButton==null||updateButton!=null&&updateButton.getParent()==headerControls)return;
        updateButton=button(t("Update available","تحديث متاح"),()->Updater.check(this,ar));StudioUi.primaryAction(updateButton);updateButton.setTextSize(14);updateButton.setPadding(dp(16),0,dp(16),0);addNav(headerControls,updateButton);identify(updateButton);identify(languageButton);
        // The update pill shares the language button's down target and the two are linked side by side.
        updateButton.setNextFocusDownId(languageButton.getNextFocusDownId());if(ar){languageButton.setNextFocusLeftId(updateButton.getId());updateButton.setNextFocusRightId(languageButton.getId());}else{languageButton.setNextFocusRightId(updateButton.getId());updateButton.setNextFocusLeftId(languageButton.getId());}}
    void addBarButton(LinearLayout bar,Button b){addBarButton(bar,b,-1);}
    /**
     * An index of -1 appends at the end. Every bar button is 44dp tall with a 6dp gap on each
     * side.
     */
    void addBarButton(LinearLayout bar,Button b,int index){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,dp(44));lp.setMargins(dp(6),dp(2),dp(6),dp(2));b.setTextSize(14);if(b.getText().length()==0)lp.width=dp(48);bar.addView(b,index,lp);} // Icon-only controls get a fixed 48dp slot
    void info(String s){new StudioDialog(this).setMessage(s).setPositiveButton(t("OK","موافق"),null).show();}

    /**
     * The hint text doubles as the caption. The example URL hint appears only when the caption
     * equals the translated "Server URL" label in the current language. Password fields set both
     * the input variation and the transformation method, and add a reveal toggle.
     */
    EditText field(LinearLayout p,String hint,String value,boolean pass){LinearLayout group=row();group.setAddStatesFromChildren(true);group.setBackground(StudioUi.states(this,SURFACE));TextView caption=text(hint,13,TEXT);caption.setPadding(dp(12),0,dp(12),0);caption.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);group.setMinimumHeight(dp(48));group.addView(caption,new LinearLayout.LayoutParams(dp(118),-1));EditText e=new EditText(this);identify(e);e.setFocusable(true);e.setFocusableInTouchMode(true);e.setOnFocusChangeListener((v,f)->focusStyle(group,f,SURFACE));e.setText(value);e.setHint(hint.equals(t("Server URL","رابط السيرفر"))?"https://example.com":"");e.setTextColor(0xffffffff);e.setHintTextColor(0x80ffffff);e.setSingleLine(true);e.setTextSize(15);e.setPadding(dp(12),0,dp(12),0);e.setBackgroundColor(0);e.setInputType(InputType.TYPE_CLASS_TEXT|(pass?InputType.TYPE_TEXT_VARIATION_PASSWORD:0));e.setTextDirection(View.TEXT_DIRECTION_LTR);e.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);Visuals.typography(e,false);if(pass)e.setTransformationMethod(PasswordTransformationMethod.getInstance());group.addView(e,new LinearLayout.LayoutParams(0,-1,1));if(pass)revealToggle(group,e);add(p,group);return e;}
    /**
     * The "reveal" tag is how the login form finds this icon for focus linking. Each click reads
     * the current transformation method to decide the new state. The cursor is then moved back to
     * the end. paint runs once at the end so the icon, tint and description match the starting
     * state.
     */
    void revealToggle(LinearLayout group,EditText password){View divider=new View(this);divider.setBackgroundColor(BG);group.addView(divider,new LinearLayout.LayoutParams(dp(2),-1));ImageView reveal=new ImageView(this);identify(reveal);reveal.setTag("reveal");reveal.setFocusable(true);reveal.setScaleType(ImageView.ScaleType.CENTER);Runnable paint=()->{boolean hidden=password.getTransformationMethod()instanceof PasswordTransformationMethod;reveal.setImageResource(hidden?R.drawable.ic_eye_off:R.drawable.ic_eye);reveal.setImageTintList(ColorStateList.valueOf(reveal.hasFocus()?LIME:MUTED));reveal.setContentDescription(t(hidden?"Show password":"Hide password",hidden?"إظهار كلمة المرور":"إخفاء كلمة المرور"));};reveal.setOnClickListener(v->{boolean hidden=password.getTransformationMethod()instanceof PasswordTransformationMethod;password.setTransformationMethod(hidden?null:PasswordTransformationMethod.getInstance());password.setSelection(password.length());paint.run();});reveal.setOnFocusChangeListener((v,f)->{paint.run();focusStyle(group,f,SURFACE);});group.addView(reveal,new LinearLayout.LayoutParams(dp(52),-1));paint.run();}

    /**
     * The language toggle saves "ar" and rebuilds this page. welcome() reassigns languageButton,
     * so requestFocus lands on the new button, not the detached one.
     */
    void welcome(){page="welcome";shell(getString(R.string.app_name),false);languageButton=button(t("العربية","English"),()->{ar=!ar;getPreferences(0).edit().putBoolean("ar",ar).apply();welcome();languageButton.requestFocus();});headerPill(languageButton,R.drawable.ic_globe);addNav(headerControls,languageButton);LinearLayout panel=col();panel.setGravity(Gravity.CENTER);body.addView(panel,new LinearLayout.LayoutParams(-1,0,1));TextView title=text(t("Start watching","ابدأ المشاهدة"),32,TEXT);title.setGravity(Gravity.CENTER);add(panel,title);
        Button account=button(t("I have an Avocado account","عندي حساب Avocado"),()->new AccountUi(this).show(true));
        Button phone=button(t("Add using your phone","أضف باستخدام الموبايل"),()->new TvSourceTransfer(this).show());
        Button remote=button(t("Add with the remote","أضف بالريموت"),this::login);
        // Each action is 325 by 48dp with a 10dp gap above it.
        for(Button action:new Button[]{account,phone,remote}){LinearLayout.LayoutParams size=new LinearLayout.LayoutParams(dp(325),dp(48));size.topMargin=dp(10);panel.addView(action,size);}
        verticalChain(account,phone,remote);headerDown=account::requestFocus;
    account.requestFocus();}

    /**
     * With one imported source it is opened directly, with several the list is shown, and with
     * none a message is shown. Any failure shows a single generic message.
     */
    void openImportedSources(){try{List<Source> imported=Vault.sources(this);if(imported.size()==1)new SettingsPanel(this).select(imported.get(0));else if(imported.size()>1)new SettingsPanel(this).show(0);else info(t("Your account has no transferable sources. Add one to start watching.","مفيش مصادر قابلة للنقل في حسابك. أضف مصدر عشان تبدأ المشاهدة."));}catch(Exception ignored){info(t("Could not open your sources.","تعذّر فتح مصادرك."));}
    }

    void login(){login(null);}

    /**
     * Playlist sources go to the playlist form, in file mode only for type "m3u_file". Otherwise
     * any earlier playlist form is discarded.
     */
    void login(Source edit){if(edit!=null&&edit.isPlaylist()){loginPlaylist(edit,"m3u_file".equals(edit.type));return;}
        playlistForm=null;
        // The connect button is created with an empty action and gets its real listener once the
        // form exists. The Source constructor rejecting the input is what triggers the invalid-URL
        // message. A new source gets a random id; an edit keeps its id. The URL, username and
        // password stay left-to-right even in Arabic. The reveal icon is found by its "reveal" tag
        // inside the password's row.
        editingSource=edit;page="login";shell(getString(R.string.app_name),false);ScrollView scroll=new ScrollView(this);body.addView(scroll,new LinearLayout.LayoutParams(-1,-1));LinearLayout form=col();form.setPadding(0,dp(4),0,dp(8));attachSourceForm(scroll,form);sourceFormHeading(form,edit,"xtream");LinearLayout fields=col();LinearLayout first=gridRow(fields);gridCell(first,sourceTypeButton);EditText sourceName=gridField(first,t("Source name","اسم المصدر"),edit==null?"":edit.name,false);EditText url=gridField(gridRow(fields),t("Server URL","رابط السيرفر"),edit==null?"":edit.base,false);LinearLayout last=gridRow(fields);EditText user=gridField(last,t("Username","اسم المستخدم"),edit==null?"":edit.user,false);EditText pass=gridField(last,t("Password","كلمة المرور"),edit!=null?edit.password:"",true);View reveal=((View)pass.getParent()).findViewWithTag("reveal");url.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);url.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);user.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);pass.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);Button connect=button(t(edit==null?"Connect":"Save source",edit==null?"اتصال":"حفظ المصدر"),()->{});primary(connect);StudioUi.primaryAction(connect);connect.setOnClickListener(v->{
            // Plain HTTP sources need an explicit confirmation before credentials are sent.
            try{Source candidate=new Source(url.getText().toString(),user.getText().toString(),pass.getText().toString(),edit==null?UUID.randomUUID().toString():edit.id,sourceName.getText().toString());Runnable start=()->connect(candidate,connect);if(candidate.base.startsWith("http:"))new StudioDialog(this).setMessage(t("This source uses HTTP. Your provider and network can see your credentials and streams. Continue?","هذا السيرفر يستخدم HTTP غير المشفّر. يمكن للمزوّد والشبكة الاطلاع على بيانات الدخول والبث. هل تريد المتابعة؟")).setPositiveButton(t("Continue","متابعة"),(d,w)->start.run()).setNegativeButton(t("Cancel","إلغاء"),null).show();else start.run();}catch(Exception e){info(t("Enter a valid http(s) server URL, username and password.","أدخل رابط سيرفر صحيحًا يبدأ بـ http أو https وبيانات الحساب."));}});sourceGrid(form,fields,connect);sourceLink(sourceBackButton,sourceBackButton,sourceName,sourceBackButton,languageButton);sourceLink(languageButton,languageButton,sourceName,sourceBackButton,languageButton);sourceLink(sourceTypeButton,sourceBackButton,url,sourceTypeButton,sourceName);sourceLink(sourceName,sourceBackButton,url,sourceTypeButton,sourceName);sourceLink(url,sourceName,user,url,url);sourceLink(user,url,user,user,pass);sourceLink(pass,url,pass,user,reveal);sourceLink(reveal,url,reveal,pass,connect);sourceLink(connect,sourceBackButton,connect,reveal,connect);sourceEditorAction(sourceName,EditorInfo.IME_ACTION_NEXT,url);sourceEditorAction(url,EditorInfo.IME_ACTION_NEXT,user);sourceEditorAction(user,EditorInfo.IME_ACTION_NEXT,pass);sourceEditorAction(pass,EditorInfo.IME_ACTION_DONE,connect);sourceName.requestFocus();}

    // Authenticates and syncs off the UI thread; results are dropped once the generation changes
    // or the activity is finishing. An existing source with the same type, server and user keeps its id.
    void connect(Source candidate,Button b){b.setEnabled(false);b.setText(t("Connecting…","جارٍ الاتصال…"));int token=generation;work.execute(()->{try{if(!candidate.isPlaylist())Api.authenticate(candidate);if(isFinishing()||token!=generation)return;Source resolved=candidate;for(Source existing:Vault.sources(this))if(existing.type.equals(candidate.type)&&existing.base.equals(candidate.base)&&existing.user.equals(candidate.user)){resolved=candidate.withId(existing.id);break;}else if(existing.id.equals(candidate.id)&&(!existing.isPlaylist()||!candidate.isPlaylist()))resolved=candidate.withId(UUID.randomUUID().toString());sync(resolved);if(isFinishing()||token!=generation)return;Source connected=resolved;runOnUiThread(()->{if(token!=generation||isFinishing())return;try{Vault.save(this,connected);source=connected;demo=false;getPreferences(0).edit().putBoolean("demo",false).apply();replaceDatabase(connected.id);home();}catch(Exception e){b.setEnabled(true);restoreConnectLabel(candidate,b);info(t("Could not save this source. Existing data is kept.","تعذّر حفظ المصدر. بياناتك الحالية محفوظة."));}});}catch(Exception e){runOnUiThread(()->{if(token==generation){b.setEnabled(true);restoreConnectLabel(candidate,b);info(candidate.isPlaylist()?t("Could not read a valid M3U channel list. Existing sources are kept. Check the link or re-select the file.","تعذّر قراءة قائمة قنوات M3U صالحة. مصادرك الحالية محفوظة. راجع الرابط أو أعد اختيار الملف."):t("Could not connect or load the library. Check your source details and connection.","تعذّر الاتصال أو تحميل المكتبة. راجع بيانات السيرفر والاتصال بالإنترنت."));}});}});}

    /**
     * Schedules background sync only if the immediate sync succeeded; an exception from perform
     * skips scheduling.
     */
    void sync(Source target)throws Exception{ContentSync.perform(this,target,true,false);ContentSync.schedule(this);}

    void loginPlaylist(Source edit,boolean file){playlistForm=new PlaylistForm(this,edit,file);playlistForm.show(null);}
    /**
     * On wide screens the keyboard does not resize the window. On narrow screens the fullscreen
     * flag is cleared instead. The form direction follows the chosen language.
     */
    void attachSourceForm(ScrollView scroll,LinearLayout form){scroll.setLayoutDirection(ar?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR);form.setLayoutDirection(scroll.getLayoutDirection());scroll.addView(form,new FrameLayout.LayoutParams(-1,-2,Gravity.TOP));if(wide())getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);}
}
