/*
 * Lets the user sign in. The screen fills in the last saved username. Pressing login saves the
 * trimmed username on one background task and sends the credentials to the shared web service on
 * another. When the web service reports a logged-in state, its token is saved and the main screen
 * opens in place of this one. Otherwise the loading dialog is dismissed and a dialog or toast
 * explains the failure. The loggingIn flag ignores further presses until the result arrives.
 */
package com.torsanex.app.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.torsanex.app.R;
import com.torsanex.app.utilities.TorsaNexCredentials;
import com.torsanex.app.utilities.SavedCredentialsManager;
import com.torsanex.app.utilities.WebService;

public class LoginActivity extends TorsaNexBaseActivity {
	private EditText usernameView;
	private EditText passwordView;
	private Button loginButton;
	private Button cancelButton;
	/**
	 * Built with this activity while fields are initialized, before onCreate runs; it is first
	 * read in onCreate.
	 */
	private SavedCredentialsManager credentialsManager = new SavedCredentialsManager(this);
	private TorsaNexCredentials credentials;
	/**
	 * True from the first press until the login task's onPostExecute; presses in between do
	 * nothing.
	 */
	private boolean loggingIn = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing true keeps the base class from using its custom title bar for this screen.
        super.onCreate(true, savedInstanceState);
        
        setContentView(R.layout.login);
        
        // Must run before linkUIElements, which reads credentials.username to fill in the field.
        credentials = credentialsManager.getCredentials();
        
        linkUIElements();
       
        setListeners();
    }
    
    @Override
    protected void linkUIElements() {
    	super.linkUIElements();
    	loginButton = (Button) findViewById(R.id.loginButton);
    	cancelButton = (Button) findViewById(R.id.cancelButton);
    	usernameView = (EditText) findViewById(R.id.username);
    	passwordView = (EditText) findViewById(R.id.password);
    	
    	if (credentials.username != null) {
    		usernameView.setText(credentials.username);
    	}
    }
    
    private void setListeners() {
    	loginButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				loginButtonPressed();
			}
		});
    	
    	cancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
    }
    
    protected void loginButtonPressed() {
    	if (!loggingIn) {
    		loggingIn = true;
    		startLoading();
    		// Only the username is trimmed; the password is sent exactly as typed, so leading or
    		// trailing spaces count.
    		final String username = usernameView.getText().toString().trim();
  		final String password = passwordView.getText().toString();
  		AsyncTask<String, String, String> saveCredentialsTask = new AsyncTask<String, String, String>() {
  			protected String doInBackground(String... not_used) {
  				credentialsManager.saveUsername(username);
  				return null;
  			}
  			
  		};
  		saveCredentialsTask.execute();
    		
  		AsyncTask<String, Integer, Integer> asyncTask = new AsyncTask<String, Integer, Integer>() {
  			protected Integer doInBackground(String... params) {
  				return ws.login(username, password);
  			}
  			
  			protected void onPostExecute(Integer responseCode) {    				
  				// Success is judged by the web service's logged-in state, not by responseCode; the
  				// code only picks which failure message is shown.
  				if (ws.isLoggedIn()) {    					
  					credentialsManager.saveToken(ws.getToken());
  					
  					Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
  					startActivity(mainIntent);
  					// RESULT_OK is set before finish so the activity that started this one is told
  					// the login succeeded.
  					setResult(RESULT_OK);
  					finish();
  				}
  				else {
  					stopLoading();
  					if (responseCode == WebService.CONNECTION_ERROR) {
  						showConnectionProblemDialog();
  					}
  					else if (responseCode == WebService.LOGIN_BAD_PASSWORD || responseCode == WebService.LOGIN_BAD_NOT_REGISTERED) {
  						Toast.makeText(LoginActivity.this, "Invalid username or password.", Toast.LENGTH_LONG).show();
  					}
  					else {
  						Toast.makeText(LoginActivity.this, "Login error.", Toast.LENGTH_LONG).show();
  					}
  				}
  				
  				// Reset on both paths, so a failed attempt can be retried with another press.
  				loggingIn = false;
  			}
  		};
  		
  		asyncTask.execute();
    	}
    }
}
