/*
 * Login form with user name, password, domain and auth-node fields. A node can come from the
 * selector dialog over the config's item list, from automatic matching on the user-name prefix
 * while typing, from a saved account, or from free text typed into the node field. selectNode
 * fills the node and domain fields and records mCurrentAuthNode. The flag mIsSelectorAction keeps
 * the code's own writes to the node field from clearing that selection, and
 * mIsCurrentUserSelection keeps automatic matches from replacing an explicit choice. actionSave
 * validates the input, resolves a node and hands off to testNodeAndDone.
 */
package ru.beldavo.rtuprototype.auth.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obvovio.mayakmobile.demo.R;
import com.obvovio.rtu.im.poll.CorePoller;

import java.util.UUID;

import ru.beldavo.rtuprototype.auth.vendor.VendorAccount;
import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.model.AuthNode;

public class DefaultAuthFragment extends CustomAuthFragment implements View.OnClickListener, TextWatcher {
    private EditText etUserName;
    private EditText etPassword;
    private EditText etDomain;
    /**
     * A text field holding the chosen node's text or server; the list of choices is offered
     * through the dialog opened by btSpinner.
     */
    private EditText mAuthNodeSpinner;
    /**
     * Set just before the code writes into mAuthNodeSpinner so that field's beforeTextChanged
     * watcher treats the change as programmatic; the watcher resets it.
     */
    private boolean mIsSelectorAction;
    private Button btOk;
    /**
     * Node used by actionSave; when null, the text typed in mAuthNodeSpinner is resolved instead.
     */
    private AuthNode mCurrentAuthNode;
    /**
     * Labels from the auth config, shown by the selector dialog.
     */
    private String mItems[];
    private Context mContext = null;
    /**
     * True when the current node was chosen explicitly (dialog, single-node config or saved
     * account); it blocks prefix matching from replacing that node.
     */
    private boolean mIsCurrentUserSelection = false;

    /**
     * No-argument constructor; the manager is looked up when the fragment attaches.
     */
    public DefaultAuthFragment() {
        super(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public DefaultAuthFragment(SoftphoneManager manager) {
        super(manager);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.default_account_settings, container, false);


        etUserName = (EditText) v.findViewById(R.id.edUserName);
        etPassword = (EditText) v.findViewById(R.id.edNewPassword);
        etDomain = (EditText) v.findViewById(R.id.edDomain);
        mAuthNodeSpinner = (EditText) v.findViewById(R.id.authNodeSpinner);
        mAuthNodeSpinner.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // manual edits drop the selected node unless the change comes from the selector dialog
                if (mCurrentAuthNode != null && !mIsSelectorAction) {
                    mCurrentAuthNode = null;
                    // The domain is re-enabled because the node that may have locked it is gone;
                    // mIsCurrentUserSelection is left as it was, so prefix matching stays blocked
                    // after a manual edit of an explicit choice.
                    etDomain.setEnabled(true);
                } else {
                    // Resets the flag so that only the one programmatic change is shielded.
                    mIsSelectorAction = false;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Each user-name change runs prefix matching in afterTextChanged.
        etUserName.addTextChangedListener(this);

        mItems = getSoftphoneManager().getAuthConfig().makeItemList();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, mItems);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        final View btSpinner = v.findViewById(R.id.btSpinner);
        btSpinner.setOnClickListener(this);

        // With no items there is nothing to pick, so the selector button is hidden.
        if (mItems.length == 0)
            btSpinner.setVisibility(View.GONE);

        // A single configured node is selected up front as a user choice, so typing a user name
        // cannot replace it; the node row and the domain field are hidden when the config or the
        // node does not allow manual input.
        if (getSoftphoneManager().getAuthConfig().size() == 1) {
            selectNode(getSoftphoneManager().getAuthConfig().get(0), true);
            if (!getSoftphoneManager().getAuthConfig().isManualInputAuthPoint())
                v.findViewById(R.id.llNodeName).setVisibility(View.GONE);
            if (!mCurrentAuthNode.isManualInputDomain())
                etDomain.setVisibility(View.GONE);
        }

        // Typing into the node field is disabled; the dialog and automatic matching can still set
        // it.
        if (!getSoftphoneManager().getAuthConfig().isManualInputAuthPoint())
            mAuthNodeSpinner.setEnabled(false);


        TextView registrationLink = (TextView) v.findViewById(R.id.reg_link);
        if (getResources().getBoolean(ru.beldavo.rtuprototype.core.R.bool.use_registration)) {
            registrationLink.setVisibility(View.VISIBLE);
            // Makes links embedded in the text clickable.
            registrationLink.setMovementMethod(LinkMovementMethod.getInstance());
        }

        btOk = (Button) v.findViewById(R.id.btOk);
        btOk.setOnClickListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        final Intent intent = getActivity().getIntent();
        // An ACTION_EDIT intent puts the form in edit mode, which the base class forwards to the
        // activity when login completes.
        if (Intent.ACTION_EDIT.equals(intent.getAction())) {
            mEditMode = true;
        } else {
            mEditMode = false;
        }
        VendorAccount account = VendorConfig.getInstance(getActivity()).getAccount();
        final String login = account.getLogin();
        // Order matters: setText on etUserName first fires afterTextChanged, which may auto-select
        // a node by prefix, then selectNode with isUserSelection true replaces that match with
        // stored node 0 and locks it as the user's choice.
        if (login != null) {
            etUserName.setText(login);
            selectNode(AuthNode.load(getActivity(), 0), true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btOk) {
            actionSave();
        } else if (v.getId() == R.id.btSpinner) {
            showSelectAuthNodeDialog();
        }
    }

    @Override
    public void actionSave() {
        String userName = etUserName.getText().toString().trim();
        String password = etPassword.getText().toString();
        String domain = etDomain.getText().toString();

        // Polling starts on every save attempt, before validation, even when the input is then
        // rejected.
        CorePoller.getInstance(mContext).startPolling();

        // The user name is trimmed but the password is not, so a password of spaces passes this
        // check.
        if (userName != null && !userName.isEmpty() && password != null && !password.isEmpty()) {
            // Node resolution order: the selected node, then a configured node whose text equals
            // the typed value, then a new node for a server known to the config, then a new node
            // for any server if unrestricted access is enabled.
            if (mCurrentAuthNode != null) {
                testNodeAndDone(userName, password, domain, mCurrentAuthNode);
            } else {
                if (!mAuthNodeSpinner.getText().toString().isEmpty()) {
                    String userNodeInput = mAuthNodeSpinner.getText().toString();
                    AuthNode node = getSoftphoneManager().getAuthConfig().findNodeByText(userNodeInput);
                    if (node != null) {
                        testNodeAndDone(userName, password, domain, node);
                    } else {
                        if (getSoftphoneManager().getAuthConfig().findNodeByServer(userNodeInput) != null) {
                            // A new node is built from the typed server and the current domain,
                            // with a random UUID as its name, rather than reusing the node the
                            // lookup found.
                            AuthNode newNode = new AuthNode(true);
                            newNode.setDomain(domain);
                            newNode.setName(UUID.randomUUID().toString());
                            newNode.addServer(userNodeInput);
                            testNodeAndDone(userName, password, domain, newNode);
                        } else {
                            // Unknown servers are accepted only when the config allows
                            // unrestricted access.
                            if (getSoftphoneManager().getAuthConfig().isEnableUnrestrictedAccess()) {
                                AuthNode newNode = new AuthNode(true);
                                newNode.setDomain(domain);
                                newNode.setName(UUID.randomUUID().toString());
                                newNode.addServer(userNodeInput);
                                testNodeAndDone(userName, password, domain, newNode);
                            } else {
                                error(getString(ru.beldavo.rtuprototype.core.R.string.unrestricted_access_not_enabled));
                            }
                        }
                    }
                } else {
                    error(getString(ru.beldavo.rtuprototype.core.R.string.auth_node_must_be_selected));
                }
            }
        } else {
            error(getString(ru.beldavo.rtuprototype.core.R.string.user_name_and_password_cant_be_empty));
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Prefix matching is skipped when the config offers no items.
        if (mItems.length != 0) {
            // When no node matches the prefix, selectNode with isUserSelection false clears the
            // fields unless an explicit choice stands.
            selectNode(getSoftphoneManager().getAuthConfig().tryToSelectNodeByPrefix(etUserName.getText().toString()), false);
        }
    }

    private void showSelectAuthNodeDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(ru.beldavo.rtuprototype.core.R.string.select_auth_node));
        builder.setCancelable(true);
        builder.setItems(mItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Marks the coming text change as programmatic; selectNode sets the flag again
                // before writing the field.
                mIsSelectorAction = true;
                selectNode(getSoftphoneManager().getAuthConfig().tryToSelectNodeByIndex(item), true);

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Case trace: an automatic call while an explicit choice stands does nothing; an automatic
     * call with a null node and no explicit choice clears the fields; any other call fills the
     * fields from curNode and records whether the choice was explicit.
     */
    private void selectNode(AuthNode curNode, boolean isUserSelection) {
        // an automatic (prefix-based) match never overrides a node chosen by the user
        if (!mIsCurrentUserSelection || isUserSelection) {
            if (curNode == null && !mIsCurrentUserSelection && !isUserSelection) {
                RtuLog.d("clearSelection");
                clearSelection();
            } else {
                RtuLog.d("curNode: " + curNode.getDefaultServer() + ", isUserNode = " + curNode.isUserNode());
                mIsCurrentUserSelection = isUserSelection;
                if (curNode.isManualInputDomain()) {
                    etDomain.setEnabled(true);
                } else {
                    etDomain.setEnabled(false);
                }
                // Without this flag the watcher would see the previous node, null it and re-enable
                // the domain field, undoing the lines above.
                mIsSelectorAction = true;
                // User-entered and hidden nodes are shown by their default server; other nodes by
                // their display text.
                if (curNode.isUserNode() || curNode.isHidden()) {
                    mAuthNodeSpinner.setText(curNode.getDefaultServer());
                } else {
                    mAuthNodeSpinner.setText(curNode.getText());
                }
                etDomain.setText(curNode.getDomain());
                mCurrentAuthNode = curNode;
            }
        }
    }

    private void clearSelection() {
        // Nulled before setText so the field watcher takes its else branch and does not re-enable
        // the domain field.
        mCurrentAuthNode = null;
        mAuthNodeSpinner.setText("");
        etDomain.setText("");
        mIsCurrentUserSelection = false;
    }
}
