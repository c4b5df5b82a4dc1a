/*
 * Builds the add-or-edit form for an M3U source, either a typed playlist URL or a local file
 * chosen with the system document picker. show() lays out the fields, links focus between controls
 * and restores typed values from a saved Bundle, which saveState() fills with matching keys.
 * pick() opens the picker, and picked() takes its result, keeps persistent read permission and
 * records the content URI and display name. save() builds a Source and passes it to host.connect,
 * first asking for confirmation when the link is plain http.
 */
package com.dalmero.player;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.LayoutDirection;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.UUID;

/** M3U source form for a playlist link or a picked local file. It has no EPG controls. */
final class PlaylistForm {
    /**
     * Request code pick() passes to startActivityForResult to identify the picker result.
     */
    static final int PICK_FILE = 73;
    final MainActivity host;
    final Source edit;
    /**
     * When true, show() creates choose and selectedFile and address stays null; when false, only
     * address is created.
     */
    final boolean file;
    EditText name, address;
    Button choose, connect;
    TextView selectedFile;
    /**
     * uri is the picked content URI in file mode, empty until a file is chosen; fileName is only
     * shown to the user.
     */
    String uri = "", fileName = "";
    PlaylistForm(MainActivity host, Source edit, boolean file) {
        this.host = host; this.edit = edit; this.file = file;
        // Editing a saved file source starts with its stored URI, so saving without picking again
        // keeps the same file.
        if (edit != null && Source.M3U_FILE.equals(edit.type)) uri = edit.base;
    }
    void show(Bundle state) {
        host.editingSource = edit; host.page = "login"; host.shell(host.getString(R.string.app_name), false);
        ScrollView formScroll = new ScrollView(host);
        host.body.addView(formScroll, new LinearLayout.LayoutParams(-1, -1));
        LinearLayout form = host.col(); form.setPadding(0, host.dp(4), 0, host.dp(8));
        host.attachSourceForm(formScroll, form); host.sourceFormHeading(form, edit, file ? Source.M3U_FILE : Source.M3U_URL);
        LinearLayout fields = host.col(); LinearLayout urlRow = host.gridRow(fields), actionRow = host.gridRow(fields);
        host.gridCell(urlRow, host.sourceTypeButton);
        name = host.gridField(urlRow, host.t("Source name", "اسم المصدر"), edit == null ? "" : edit.name, false);
        // Set to the choose button in file mode or the URL field otherwise; it is the control
        // after name in the focus links below.
        View sourceFocus;
        if (file) {
            choose = host.button(host.t("Choose M3U file", "اختيار ملف M3U"), this::pick); host.gridCell(actionRow, choose); sourceFocus = choose;
            selectedFile = host.text(uri.isEmpty() ? host.t("No file selected", "لم يتم اختيار ملف") : host.t("Saved M3U file", "ملف M3U المحفوظ"), 14, MainActivity.MUTED); fields.addView(selectedFile);
        } else {
            address = host.gridField(actionRow, host.t("M3U playlist URL", "رابط قائمة M3U"), edit == null ? "" : edit.base, false); address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI); address.setLayoutDirection(LayoutDirection.LTR); sourceFocus = address;
        }
        connect = host.button(edit == null ? host.t("Import playlist", "استيراد القائمة") : host.t("Save source", "حفظ المصدر"), this::save);
        host.primary(connect); StudioUi.primaryAction(connect); host.sourceGrid(form, fields, connect);
        host.add(form, host.text(host.t(file ? "Choose your provider's M3U file. Re-select it if moved or restored on another device." : "Paste your provider's M3U playlist link. Refresh content to update its channels.", file ? "اختر ملف M3U من مزوّدك. أعد اختياره لو اتنقل أو استعدت المصدر على جهاز آخر." : "الصق رابط قائمة M3U من مزوّدك. استخدم تحديث المحتوى لتحديث القنوات."), 14, MainActivity.MUTED));
        host.add(form, host.text(host.t("Channels and logos come only from your provider. No EPG is loaded.", "القنوات والشعارات من مزوّدك فقط. لن يتم تحميل جدول برامج."), 14, MainActivity.MUTED));
        host.sourceLink(host.sourceBackButton, host.sourceBackButton, name, host.sourceBackButton, host.languageButton);
        host.sourceLink(host.languageButton, host.languageButton, name, host.sourceBackButton, host.languageButton);
        host.sourceLink(host.sourceTypeButton, host.sourceBackButton, sourceFocus, host.sourceTypeButton, name);
        host.sourceLink(name, host.sourceBackButton, sourceFocus, host.sourceTypeButton, name);
        host.sourceLink(sourceFocus, name, sourceFocus, sourceFocus, connect);
        host.sourceLink(connect, host.sourceBackButton, connect, sourceFocus, connect);
        host.sourceEditorAction(name, EditorInfo.IME_ACTION_NEXT, sourceFocus);
        if (address != null) host.sourceEditorAction(address, EditorInfo.IME_ACTION_DONE, connect);
        // Saved values replace the defaults set above and missing keys keep them; a restored URI
        // with no file name shows the generic saved-file label.
        if (state != null) { name.setText(state.getString("playlist_name", name.getText().toString())); if (address != null) address.setText(state.getString("playlist_address", address.getText().toString())); uri = state.getString("playlist_uri", uri); fileName = state.getString("playlist_filename", ""); if (selectedFile != null && !uri.isEmpty()) selectedFile.setText(fileName.isEmpty() ? host.t("Saved M3U file", "ملف M3U المحفوظ") : fileName); }
        name.requestFocus();
    }
    /**
     * show() reads back only name, address, uri and filename; the type and edited source id are
     * written as well, the id as empty for a new source.
     */
    void saveState(Bundle out) { out.putString("playlist_type", file ? Source.M3U_FILE : Source.M3U_URL); out.putString("playlist_edit", edit == null ? "" : edit.id); out.putString("playlist_name", name.getText().toString()); out.putString("playlist_address", address == null ? "" : address.getText().toString()); out.putString("playlist_uri", uri); out.putString("playlist_filename", fileName); }
    /**
     * Any MIME type can be chosen. The persistable flag is requested so picked() can keep read
     * access; if no picker activity exists, the user is told to use a link instead.
     */
    void pick() { try { host.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), PICK_FILE); } catch (ActivityNotFoundException ignored) { host.info(host.t("No file picker is available. Use an M3U link or install a document picker.", "لا يوجد منتقي ملفات على هذا الجهاز. استخدم رابط M3U أو ثبّت منتقي ملفات.")); } }
    /**
     * Results with no URI or a non-content scheme are ignored. If read access cannot be persisted,
     * the previous selection is kept. The display name falls back to a generic label when the
     * query fails. The name field is filled only when it is blank.
     */
    void picked(Intent data) { Uri picked = data.getData(); if (picked == null || !"content".equals(picked.getScheme())) return; try { host.getContentResolver().takePersistableUriPermission(picked, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (SecurityException ignored) { host.info(host.t("Choose a file from a provider that allows persistent read access.", "اختر ملفًا من منتقي يسمح بالاحتفاظ بإذن القراءة.")); return; } uri = picked.toString(); fileName = host.t("Selected M3U file", "ملف M3U المختار"); try (Cursor cursor = host.getContentResolver().query(picked, new String[] {android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) { if (cursor != null && cursor.moveToFirst()) fileName = cursor.getString(0); } catch (Exception ignored) {} selectedFile.setText(fileName); if (name.getText().toString().trim().isEmpty()) name.setText(fileName); connect.requestFocus(); }
    /**
     * New sources get a random UUID and edits keep their id. In file mode an unpicked file passes
     * an empty URI, and any IllegalArgumentException from building the Source becomes a hint
     * instead of a connect attempt.
     */
    void save() { try { Source result = Source.playlist(file ? uri : address.getText().toString(), file, edit == null ? UUID.randomUUID().toString() : edit.id, name.getText().toString()); Runnable run = () -> host.connect(result, connect); if (result.base.startsWith("http:")) host.confirmHttp(run); else run.run(); } catch (IllegalArgumentException invalid) { host.info(host.t(file ? "Choose an M3U file and a short source name." : "Enter a valid http(s) M3U link and a short source name.", file ? "اختر ملف M3U واسمًا قصيرًا للمصدر." : "أدخل رابط M3U صحيحًا يبدأ بـ http أو https واسمًا قصيرًا للمصدر.")); } }
}
