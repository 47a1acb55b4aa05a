/*
 * Collects a domain, a school, a username and a password, then passes them to the hosting
 * BookRepositoryActivity's login to link a user. The domain spinner starts with the AppState
 * domain locked in place. When AppState has no domain, it starts with a default domain that
 * onStart replaces with a list fetched by DomainService. Choosing a domain points the school
 * search adapter at it and clears the chosen school. Each text change, school pick or domain
 * change calls validate, which enables the link button only when a suggested school has been
 * picked and both credential fields hold non-blank text.
 */
package com.velmetix.activities.fragments;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.velmetix.Constants;
import com.velmetix.MyONApplication;
import com.velmetix.R;
import com.velmetix.activities.BookRepositoryActivity;
import com.velmetix.activities.adapters.SchoolSearchAdapter;
import com.velmetix.dataservice.ContextResultHandler;
import com.velmetix.dataservice.DomainService;
import com.velmetix.model.AppState;
import com.velmetix.model.School;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkUserFragment extends PanelFragment {

    public static final String ROSTER_TAG = "roster";
    /**
     * Appended to the activity's request tag to name the domain request started in onStart.
     */
    public static final String DOMAIN_TAG = "domain";

    private EditText usernameField;
    private EditText passwordField;
    private AutoCompleteTextView schoolField;
    /**
     * Set only by clicking a suggestion, and cleared when the school field gains focus or the
     * domain changes, so typed text alone never enables linking.
     */
    private School school;
    private Button linkButton;
    private ArrayAdapter domainAdapter;
    private SchoolSearchAdapter searchAdapter;
    private Spinner domainSpinner;
    /**
     * Domain values, kept index for index with the titles in domainAdapter; a spinner position
     * indexes both, so the two lists must always change together.
     */
    private List<String> domains = new ArrayList<>();
    private String selectedDomain;
    private String selectedDomainTitle;
    /**
     * True when AppState has no domain; the spinner is then enabled and onStart fetches the
     * choices.
     */
    private boolean loadDomains;

    private AppState getAppState() {
        return  ((MyONApplication)getActivity().getApplication()).getAppState();
    }

    /** Lifecycle Methods **/
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        setRetainInstance(true);


        FrameLayout fragmentView = (FrameLayout) inflater.inflate(R.layout.link_user_fragment, container, false);

        fragmentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final FragmentManager fragmentManager = getFragmentManager();
                removeFragment(fragmentManager);
            }
        });

        domains = new ArrayList<>();

        domainAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<String>());
        domainSpinner = (Spinner)fragmentView.findViewById( R.id.luf_domain_spinner );
        domainSpinner.setAdapter( domainAdapter );
        domainSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The same position picks the domain value and its displayed title.
                selectedDomain = domains.get(position);
                selectedDomainTitle = (String)domainAdapter.getItem(position);
                searchAdapter.setDomainOverride(selectedDomain);
                // Any school picked belonged to the previous domain's search, so the school and
                // its text are cleared and the button is checked again.
                school = null;
                schoolField.setText("");
                validate();
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {

            }
        });

        String domain = getAppState().getDomain();
        // A null AppState domain selects the fixed default for both value and title until the
        // fetch replaces it.
        loadDomains = domain == null;
        selectedDomain = loadDomains ? "books.example" : getAppState().getDomain();
        selectedDomainTitle = loadDomains ? "books.example" : getAppState().getDomainTitle();


        domains.add(selectedDomain);

        // When the domain is fixed, its title is shown through the luf_locked_domain_message
        // format, and the spinner is disabled.
        domainAdapter.add(loadDomains ? selectedDomainTitle : String.format(getString(R.string.luf_locked_domain_message), selectedDomainTitle));
        domainSpinner.setEnabled(loadDomains);

        usernameField = ((EditText)fragmentView.findViewById(R.id.luf_username_field));
        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                validate();
            }
        });

        passwordField = ((EditText)fragmentView.findViewById(R.id.luf_password_field));
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                validate();
            }
        });

        // Starts with the initial domain; later domain changes reach it through setDomainOverride.
        searchAdapter = new SchoolSearchAdapter(getActivity(), getAppState(), selectedDomain, android.R.layout.simple_spinner_dropdown_item);

        schoolField = (AutoCompleteTextView)fragmentView.findViewById( R.id.luf_school_field );
        schoolField.setAdapter(searchAdapter);
        // On gaining focus the field and selection are cleared, so editing always requires a fresh
        // pick from the suggestions.
        schoolField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    school = null;
                    schoolField.setText("");
                    validate();
                }
            }
        });
        schoolField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                // The clicked suggestion is cast to School, and focus moves on to the username.
                school = (School) adapterView.getAdapter().getItem(position);
                validate();
                usernameField.requestFocus();
            }
        });

        linkButton = (Button)fragmentView.findViewById( R.id.luf_link_button );
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppState appState = getAppState();
                BookRepositoryActivity activity = (BookRepositoryActivity)getActivity();


                // The soft keyboard is hidden before login begins.
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(linkButton.getWindowToken(), 0);


                // school is non-null here, because validate enables the button only after a school
                // has been picked.
                activity.login(selectedDomain, usernameField.getText().toString(),
                        passwordField.getText().toString(), school.getBuildingID());
            }
        });


        validate();

        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        animateIn( R.id.luf_content );
        // The fetch runs on each onStart, but only when the domain is not fixed by AppState.
        if (loadDomains) {
            final BookRepositoryActivity activity = (BookRepositoryActivity) getActivity();

            DomainService domainRequest =
                    new DomainService(getAppState(), selectedDomain, new ContextResultHandler<JSONArray>(activity) {
                        @Override
                        public void handleSuccess(JSONArray data, Context context) {
                            domains.clear();
                            domainAdapter.clear();
                            for (int i = 0; i < data.length(); i++) {
                                try {
                                    JSONObject domainEntry = data.getJSONObject(i);
                                    if (Constants.IS_CHINA_FLAG) {
                                        // For China we only want the China domain!
                                        String domain = domainEntry.getString("domain");
                                        String domainTitle = domainEntry.getString("title");
                                        if (domain.toLowerCase().contains(".cn") &&
                                                domainTitle.toLowerCase().contains(".cn")) {
                                            domains.add(domain);
                                            domainAdapter.add(String.format(getString(R.string.luf_locked_domain_message), domainTitle));
                                            // The first matching entry locks the spinner and ends
                                            // the loop, so this branch lists at most one domain.
                                            domainSpinner.setEnabled(false);
                                            break;
                                        }
                                    } else {
                                        // Both are read before either is added, so an entry
                                        // missing one of them leaves both lists as they were.
                                        String domainTitle = domainEntry.getString("title");
                                        domains.add(domainEntry.getString("domain"));
                                        domainAdapter.add(domainTitle);
                                    }

                                } catch (JSONException e) {
                                }
                            }
                            // With no usable entries both lists stay empty, and selectedDomain
                            // keeps its previous value. Otherwise the domain is the one at the
                            // spinner's position, so a refetch keeps the user's choice.
                            if (!domains.isEmpty()) {
                                int position = domainSpinner.getSelectedItemPosition();
                                // Guards against a stale position; for example, position 3 with
                                // only two fetched domains falls back to 0.
                                if (position < 0 || position >= domains.size()) {
                                    position = 0;
                                }
                                selectedDomain = domains.get(position);
                                selectedDomainTitle = (String)domainAdapter.getItem(position);
                                searchAdapter.setDomainOverride(selectedDomain);
                            }
                        }
                    });
            // The request tag is the activity's tag followed by "domain".
            activity.getRequestServiceManager().startRequest(domainRequest, activity.getRequestTag() + DOMAIN_TAG);
        }
    }

    /** Private Methods **/

    private void removeFragment(final FragmentManager fragmentManager) {
        animateOut( R.id.luf_content, new Runnable() {
            @Override
            public void run() {
                fragmentManager.popBackStack("rootBackStack", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } );
    }

    /**
     * Text is trimmed, so a field holding only spaces counts as empty and keeps the button
     * disabled.
     */
    private void validate() {
        boolean usernameEntered = usernameField.getText() != null && !usernameField.getText().toString().trim().equals("");
        boolean passwordEntered = passwordField.getText() != null && !passwordField.getText().toString().trim().equals("");
        linkButton.setEnabled((school != null && usernameEntered && passwordEntered));
    }
}
