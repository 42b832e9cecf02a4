/*
 * Lists a patient's lab visits, each with its tests, in an expandable list, and starts a report
 * download when a completed test is tapped. onCreate reads the "loginPrefs" preferences and, on a
 * new thread, opens a connection through ConnectionHelper, builds one group per registration row
 * with its children from a stored procedure, then passes the list to the UI thread to build the
 * adapter and the click handler. Opening a report needs write access to external storage:
 * checkPermission is tested on each tap, and requestPermission asks for it when it is missing.
 */
package com.prisavan.NL;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class patientrecord extends AppCompatActivity {
    Connection connect;
    private ExpandableListView mExpandableList;
    private MyCustomAdapter mExpandableListViewAdapter;
    ResultSet rs;
    Statement st1;
    ResultSet rs1;
    String db;
    String ipaddress;
    String username;
    String password;
    private SharedPreferences loginPreferences;
    private SharedPreferences.Editor loginPrefsEditor;
    SimpleAdapter ADAhere;
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Works as in the login screen: builds a jTDS URL from the arguments, logs any failure and
     * then returns null, so the caller checks the result.
     */
    private Connection ConnectionHelper(String user, String password, String database, String server) {
        Connection connection = null;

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
        setContentView(R.layout.activity_patientrecord);
        loginPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        loginPrefsEditor = loginPreferences.edit();

        String pagename= getIntent().getExtras().getString("pagename");

        // The wait message shows only when the caller's pagename extra has exactly eight
        // characters.
        if(pagename.length()==8) {
          Toast.makeText(this, "Please Wait Your Report Will Open Automatic", Toast.LENGTH_LONG).show();
        }
        ipaddress = loginPreferences.getString("server", "203.0.113.10");
        db = "reportsdb";
        username = "sa";
        password = "YOUR_DB_PASSWORD";
        // Connecting and querying happen on a worker thread; anything that touches views
        // afterwards goes through runOnUiThread.
        new Thread(() -> {
        connect = ConnectionHelper(username, password, db, ipaddress);
        if (connect != null) {
          // Style 103 formats the sample date as dd/mm/yyyy, and labno is joined to labyearmonth
          // with a hyphen; these two values make up each group title.
          String sql = "select p.mobileno, p.patientno,p.firstname, p.computerno,Convert(varchar(10),CONVERT(date,sampledate,106),103) as sampledate, cast(labno as varchar) + '-' + labyearmonth as labno   from patientregistration p where p.patientno = ?";

          mExpandableList = findViewById(R.id.expandable_list);
          ArrayList<Parent> list = new ArrayList<Parent>();
          try {
              PreparedStatement ps = connect.prepareStatement(sql);
              // The patient number comes from the "username" preference that the login screen
              // saved, not from the intent's patientno extra.
              ps.setString(1, loginPreferences.getString("username",""));
              rs = ps.executeQuery();
              while (rs.next()) {
                  ArrayList<TestNames> list1 = new ArrayList<TestNames>();
                  Parent p = new Parent();
                      p.setTitle(rs.getString("labno") + " -  > " + rs.getString("sampledate"));
                  // computerno is appended to the exec text, and the stored procedure returns one
                  // row per test, read here as testname, samplerec and pdfurl.
                  String sql1 = "exec mobilereportview " + rs.getString("computerno");
                  // A separate statement keeps this result set from closing rs, which the outer
                  // loop is still reading; it is closed after each group.
                  st1 = connect.createStatement();
                  rs1 = st1.executeQuery(sql1);
                  while (rs1.next()) {
                      TestNames tn = new TestNames();
                      tn.setTestname(rs1.getString("testname"));
                      tn.setRptstatus(rs1.getString("samplerec"));
                      tn.setReporturl(rs1.getString("pdfurl"));
                      list1.add(tn);
                  }
                  st1.close();
                  p.setArrayChildren(list1);
                  //Adding the inner array content to the list
                  list.add(p);
              }
              connect.close();
          } catch (SQLException e2) {

              // After an error the groups read so far, possibly none, are still shown below.
              runOnUiThread(() -> Toast.makeText(this, e2.getMessage().toString(), Toast.LENGTH_LONG).show());
          }
          runOnUiThread(() -> {
          mExpandableListViewAdapter = new MyCustomAdapter(this, list);
          mExpandableList.setAdapter(mExpandableListViewAdapter);


          mExpandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

              @Override
              public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                  // The permission is checked on each tap; when it is missing, this handler only
                  // asks for it and does not retry the tap.
                  if (checkPermission()) {
                      TestNames testname = mExpandableListViewAdapter.getChild(groupPosition, childPosition);


                      Intent intent = new Intent(patientrecord.this, downloadreport.class);

                      // The comparison is exact and case-sensitive, so only a status of
                      // "Completed" starts downloadreport, with the report URL as "arg" and the
                      // test name as "filetestname".
                      if (testname.getRptstatus().compareTo("Completed") ==0) {

                          intent.putExtra("arg", testname.getReporturl());
                          intent.putExtra("filetestname", testname.getTestname());
                          startActivity(intent);
                          Toast.makeText(patientrecord.this, "Please Wait Downloading is Inprocess", Toast.LENGTH_LONG).show();

                      }
                      else {
                          Toast.makeText(patientrecord.this, "You report is pending.", Toast.LENGTH_SHORT).show();

                      }

                  } else
                  {
                      requestPermission();

                  }
                  // Returning false reports the click as not handled.
                  return false;
              }
          });
          });
        } else {
            // When no connection opened, only this message shows and the list gets no adapter.
            runOnUiThread(() -> Toast.makeText(this, "Unable to connect server, please try again later!", Toast.LENGTH_LONG).show());
        }
        }).start();
    }

    private boolean checkPermission() {
        int result = ActivityCompat.checkSelfPermission(patientrecord.this, WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {

        // When Android says a rationale should be shown, the user only gets a message pointing to
        // App Settings and no request is made; otherwise the system dialog opens with request code
        // 1.
        if (ActivityCompat.shouldShowRequestPermissionRationale(patientrecord.this, WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(patientrecord.this, "Write External Storage permission allows us to do store images. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(patientrecord.this, new String[]{WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }
}
