/*
 * Downloads the URL given in the "arg" extra on a new thread into
 * PatientReports/<filetestname>.pdf under external storage, replacing any earlier file. It then
 * starts a viewer for that file as application/pdf. An I/O failure shows its message in a toast
 * instead, and either way the activity finishes once the thread is done.
 */
package com.prisavan.NL;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class downloadreport extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build()); // lets the PDF viewer take a file:// Uri

        // For filetestname "Complete Blood Count" this is PatientReports/Complete Blood Count.pdf.
        // The folder is not created here.
        File file = new File(Environment.getExternalStorageDirectory(), "PatientReports/" + getIntent().getStringExtra("filetestname") + ".pdf");
        new Thread(() -> {
            try (InputStream in = new URL(getIntent().getStringExtra("arg")).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                startActivity(intent);
            } catch (IOException e) {
                runOnUiThread(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show());
            }
            finish();
        }).start();
    }
}
