package th.co.calvino.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

import th.co.calvino.PortalActivity;
import th.co.calvino.R;
import th.co.calvino.app.MyApplication;
import th.co.calvino.model.Member;
import th.co.calvino.model.ServiceError;

/**
 * Root of the Point tab, also opened from a product with the argument "from_product" = true (then
 * a back arrow leads back to the product). Shows the signed-in member's balance and sends points
 * to another member by member code.
 */
public class PointTransferFragment extends AbstractFragment {
    private static final String TAG = PointTransferFragment.class.getSimpleName();

    private ImageView mImgBack;
    private TextView mLblPoint;
    private EditText mTxtMemberCode;
    private EditText mTxtPoint;
    private View mBtnTransfer;

    /**
     * Without arguments the fragment acts as the tab's root.
     */
    private boolean mFromProduct = false;

    public PointTransferFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mFromProduct = args.getBoolean("from_product", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_point_transfer, container, false);
        _outletObject(view);
        // The balance comes from the session's member and is not fetched. With no signed-in member
        // the label keeps its layout text.
        _showPoint(MyApplication.getInstance().getMember());
        return view;
    }

    private void _outletObject(View view) {
        mImgBack = (ImageView) view.findViewById(R.id.imgBack);
        mLblPoint = (TextView) view.findViewById(R.id.lblPoint);
        mTxtMemberCode = (EditText) view.findViewById(R.id.txtMemberCode);
        mTxtPoint = (EditText) view.findViewById(R.id.txtPoint);
        mBtnTransfer = view.findViewById(R.id.btnTransfer);

        // As the tab's root there is nothing to go back to.
        mImgBack.setVisibility(mFromProduct ? View.VISIBLE : View.GONE);
        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PortalActivity) getActivity()).backFragmentStack();
            }
        });

        mBtnTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _transfer();
            }
        });
    }

    private void _showPoint(Member member) {
        if (member == null) {
            return;
        }
        // Digits are grouped in thousands, e.g. 1234567 is shown as "1,234,567".
        DecimalFormat pointFormat = new DecimalFormat("#,###,###");
        mLblPoint.setText(pointFormat.format(member.getPoint()));
    }

    private void _transfer() {
        String memberCode = mTxtMemberCode.getText().toString().trim();
        String pointText = mTxtPoint.getText().toString().trim();

        // Both fields are required before any request is made.
        if (TextUtils.isEmpty(memberCode) || TextUtils.isEmpty(pointText)) {
            showError(getString(R.string.point_transfer_fill_in));
            return;
        }

        // The field takes digits only and at most 9 of them, so the text is a valid int.
        int point = Integer.parseInt(pointText);

        showLoading(true);
        // The member in the reply carries the signed-in member's new balance, which is shown and
        // kept below.
        Member.transferPoint(getContext(), memberCode, point, new Member.OnMemberInfoResultListener() {
            @Override
            public void onResponse(Member member) {
                showLoading(false);

                // The session's member keeps its token; only its balance is brought up to date.
                Member sessionMember = MyApplication.getInstance().getMember();
                // The session's balance is updated even when the view is gone, so the next view
                // shows the new figure.
                if (sessionMember != null) {
                    sessionMember.setPoint(member.getPoint());
                }

                // Once the fragment is detached its views no longer belong to a shown screen, so
                // they are left alone.
                if (!isAdded() || getView() == null) {
                    return;
                }
                _showPoint(member);
                mTxtMemberCode.setText("");
                mTxtPoint.setText("");
                showSuccess(getString(R.string.point_transfer_done));
            }

            @Override
            public void onError(ServiceError error) {
                // On failure the fields keep what was typed, so the member can send again.
                showLoading(false);
                showError(error);
            }
        });
    }
}
