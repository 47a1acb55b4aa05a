/*
 * Fetches the user's language list from the mobile API and stores it locally. getRequestURL builds
 * the address from the app state's API root and the user's token, and runRequest hands a
 * DataHandler to a DataRequest and starts it with the given URL. The handler's processJSONObject
 * updates and saves the user, then saves one Language for each entry under "available". updateUI
 * then reports the outcome to the result handler passed to the constructor.
 */
package com.velmetix.dataservice;

import android.util.Log;

import com.velmetix.model.AppState;
import com.velmetix.model.Language;
import com.velmetix.model.User;

import java.net.URL;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLanguagesService extends DataService {
  private User user;
  private AppState appState;

  public UserLanguagesService(User user, AppState appState, ContextResultHandler resultHandler) {
    super(resultHandler);
    this.user = user;
    this.appState = appState;
  }

  @Override
  public String getRequestURL() {
    // The token goes in the query string, so the result reads like root +
    // "/languages.json?token=abc&platform=android".
    return appState.buildMobileAPIRoot(null) + "/languages.json?token=" + user.getAuthenticationToken() + "&platform=android";
  }

  @Override
  public void runRequest(URL requestURL) {

    DataRequest dataRequest = new DataRequest(new DataHandler () {
      @Override
      public void processJSONObject(JSONObject json) throws JSONException {
        try {
          // A default the user already has is kept, and the server's "user_default" only fills an
          // empty one. getString throws if that key is missing.
          if (UserLanguagesService.this.user.getDefaultLanguage() == null) {
            String defaultLanguage = json.getString("user_default");
            UserLanguagesService.this.user.setDefaultLanguage(defaultLanguage);
          }
          // The user is saved before the languages are read, so an error in "available" still
          // leaves the raw JSON stored.
          UserLanguagesService.this.user.setLangJson(json.toString());
          UserLanguagesService.this.appState.saveUser(UserLanguagesService.this.user);
          // "available" may be an object keyed by language or an array of such objects.
          Object available = json.get("available");
          // json.get throws if "available" is absent. A value that is neither an object nor an
          // array saves nothing and raises no error.
          if(available instanceof JSONObject) {
            Iterator<?> keys = ((JSONObject)available).keys();
            while(keys.hasNext() ){
              String key = (String)keys.next();
              JSONObject lang = ((JSONObject)available).getJSONObject(key);
              Language language = new Language();
              language.setPropertiesFromJSON(lang);
              UserLanguagesService.this.appState.saveLanguage(language);
            }
          } else if(available instanceof JSONArray) {
            // Each array element is itself an object whose every key maps to one language object,
            // so [{"en":{...},"es":{...}}] saves two languages.
            JSONArray array = (JSONArray) available;
            for (int i = 0; i < array.length(); i++) {
              JSONObject jsonObject = array.getJSONObject(i);
              Iterator<?> keys = jsonObject.keys();
              while (keys.hasNext()) {
                String availkey = (String)keys.next();
                JSONObject language = jsonObject.getJSONObject(availkey);
                Language languageObj = new Language();
                languageObj.setPropertiesFromJSON(language);
                UserLanguagesService.this.appState.saveLanguage(languageObj);
              }
            }
          }

        } catch(JSONException ex) {
          Log.d("language", "processJSONObject: " + ex.getMessage());
          // Rethrown after logging so the failure still reaches the caller of processJSONObject.
          throw ex;
        }
      }

      @Override
      public void updateUI(boolean success) {
        if (success) {
          UserLanguagesService.this.getResultHandler().success();
        } else {
          UserLanguagesService.this.getResultHandler().failure();
        }
      }
    });
    dataRequest.execute(requestURL);
  }
}
