/*
 * Lets a patient sign in with a patient number and online code, checks them against a SQL Server
 * patient table over JDBC, and on a match opens the report list screen. onCreate wires the views,
 * fills in the fields from the "loginPrefs" preferences when an earlier login was saved, and sets
 * two click handlers. The sign-in handler runs on a new thread: it opens a connection through
 * ConnectionHelper, runs the query, stores the typed values back into preferences and starts
 * patientrecord, and every message to the user goes through runOnUiThread. The portal button opens
 * a browser at a URL built from the same "server" preference.
 */
package com.prisavan.NL;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Login extends AppCompatActivity {

    String db;
    String ipaddress;
    String username;
    String password;
    Button ok;
    Button webPortal;
    Connection connect;
    String dbusername;
    String dbpassword;
    ResultSet rs;
    EditText editTextUsername, editTextPassword;
    private Boolean saveLogin;
    private SharedPreferences loginPreferences;
    private SharedPreferences.Editor loginPrefsEditor;

    private Connection ConnectionHelper(String user, String password, String database, String server) {
        Connection connection = null;

        // Permits every operation on the calling thread so StrictMode does not flag the network
        // work of opening the connection.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");

            String ConnectionURL = "jdbc:jtds:sqlserver://" + server + ";" + "databaseName=" + database + ";user=" + user+ ";password=" + password + ";";
             connection = DriverManager.getConnection(ConnectionURL);
        }
        catch (SQLException se) {
            Log.e("ERRO", se.getMessage());
        }
        catch (ClassNotFoundException e) {
            Log.e("ERRO", e.getMessage());
        }
        catch (Exception e) {
            Log.e("ERRO", e.getMessage());
        }

        return connection;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);


        editTextUsername = findViewById(R.id.txtpatientno);
        editTextPassword = findViewById(R.id.txtlabno);

        ok = findViewById(R.id.Login);
        webPortal = findViewById(R.id.button);

        loginPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        loginPrefsEditor = loginPreferences.edit();

        // The flag is set only after a successful match below, so on a first launch both fields
        // stay empty.
        saveLogin = loginPreferences.getBoolean("saveLogin", false);
        if (saveLogin == true) {
            editTextUsername.setText(loginPreferences.getString("username", ""));
            editTextPassword.setText(loginPreferences.getString("password", ""));


        }

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Database work runs off the main thread, and the lock on the activity keeps two
                // quick taps from using the shared connect and rs fields at the same time.
                new Thread(() -> { synchronized (Login.this) {

                // The server address comes from the "server" preference, with the built-in default
                // when none is stored; the username and password fields hold the database
                // credentials here and are overwritten with the typed values after a match.
                ipaddress = loginPreferences.getString("server", "203.0.113.10");
                db = "reportsdb";
                username = "sa";
                password = "YOUR_DB_PASSWORD";
                connect = ConnectionHelper(username, password, db, ipaddress);
                if (connect != null) {

                    // Both fields must be non-empty; otherwise the user is asked for valid
                    // information and no query runs.
                    if (editTextUsername.length() > 0 && editTextPassword.length() > 0) {

                        try {
                            // Both parameters are bound from the typed values, so a row comes back
                            // only when the patient number and online code match the same
                            // registration.
                            String sql = "select patientno from patientregistration where patientno=? and onlinecode=?";

                            PreparedStatement ps = connect.prepareStatement(sql);
                            ps.setString(1, editTextUsername.getText().toString());
                            ps.setString(2, editTextPassword.getText().toString());
                            rs = ps.executeQuery();
                            if (rs.next()) {

                                if (rs.getString("patientno") != "") {

                                    // Creates a PatientReports folder at the top of external
                                    // storage; mkdir makes only this last level.
                                    String PATH = Environment.getExternalStorageDirectory() + File.separator+"PatientReports";
                                    File dir = new File(PATH);
                                    if(!dir.exists())
                                    {
                                        dir.mkdir();
                                    }

                                    username = editTextUsername.getText().toString();
                                    password = editTextPassword.getText().toString();
                                    // commit writes synchronously, so the saved patient number is
                                    // in place before patientrecord starts and reads it from the
                                    // "username" preference.
                                    loginPrefsEditor.putBoolean("saveLogin", true);
                                    loginPrefsEditor.putString("username", username);
                                    loginPrefsEditor.putString("password", password);
                                    loginPrefsEditor.commit();

                                    // Only patient numbers longer than three characters open the
                                    // record screen; for shorter ones the values are still saved
                                    // but nothing opens.
                                    if(rs.getString("patientno").length()>3)
                                    {
                                        Intent intent = new Intent(Login.this, patientrecord.class);
                                        intent.putExtra("patientno", rs.getString("patientno"));
                                        intent.putExtra("pagename", "login");
                                        startActivity(intent);
                                    }

                                }
                                else
                                {
                                    runOnUiThread(() -> Toast.makeText(Login.this, "Invalid Patient no and OnlineCode", Toast.LENGTH_LONG).show());

                                }
                            } else {

                                runOnUiThread(() -> Toast.makeText(Login.this, "Invaid Patient No or OnlineCode,", Toast.LENGTH_LONG).show());
                            }

                        } catch (SQLException e2) {

                            runOnUiThread(() -> Toast.makeText(Login.this, e2.getMessage().toString(), Toast.LENGTH_LONG).show());
                        }

                    }
                    else
                    {
                        runOnUiThread(() -> Toast.makeText(Login.this, "Please enter valid information", Toast.LENGTH_LONG).show());
                    }
                    // The connection is closed after either the query or the input message,
                    // whichever ran.
                    try { connect.close(); } catch (SQLException e3) { Log.e("ERRO", e3.getMessage()); }
                }
                else
                {
                    runOnUiThread(() -> Toast.makeText(Login.this, "Unable to connect server, please try again later!", Toast.LENGTH_LONG).show());
                }
                }}).start();
            }

        });

webPortal.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        String url = "http://" + loginPreferences.getString("server", "203.0.113.10") + ":1257/Lims/";
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri uriUrl = Uri.parse(url);
        i.setData(uriUrl);
        startActivity(i);

    }
});
    }
}
