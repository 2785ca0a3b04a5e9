package com.lordavia.core.popup.exit;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.base.AdView;
import com.lordavia.core.R;
import com.lordavia.core.market.AdSettings;
import com.lordavia.core.rate.RateHelper;

/**
 * Bottom-anchored exit dialog whose buttons depend on whether the user has rated. If not, confirm
 * marks the app rated and closes the dialog, and cancel closes it and finishes the activity. If
 * so, the buttons are relabelled to exit and cancel, the rate prompt is hidden, and a native ad
 * for the "exit_menu" position is loaded into ad_container. newInstance stores the ad unit id that
 * onViewCreated reads, and onDestroy releases the ad loader.
 */
public class BottomExitDialogFragment extends DialogFragment {

    protected ViewGroup adContainer;
    private AdView adLoader;

    public BottomExitDialogFragment() {
    }

    /**
     * onViewCreated calls getArguments() in the rated branch, so instances should come from here
     * to carry the argument bundle.
     */
    public static DialogFragment newInstance(String adUnitId) {
        DialogFragment fragment = new BottomExitDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("adUnitId", adUnitId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getTheme() {
        return R.style.ActionSheetDialogStyle;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // Requested here, before the fragment's view becomes the dialog content.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_bottom_exit, container, false);
    }

    @Override
    public void onDestroy() {
        // Stays null when no ad was requested or getNativeAdFor threw, so destroy is skipped in
        // those cases.
        if (adLoader != null) {
            adLoader.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                int width = ViewGroup.LayoutParams.MATCH_PARENT;
                int height = ViewGroup.LayoutParams.WRAP_CONTENT;

                // Set after super.onStart so the dialog window exists. It spans the full width at
                // the bottom with height fitted to the content.
                window.setGravity(Gravity.CENTER | Gravity.BOTTOM);
                window.setLayout(width, height);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        setStyle(STYLE_NO_FRAME, R.style.ActionSheetDialogStyle);
        Button confirmButton = view.findViewById(R.id.btn_sure);
        Button cancelButton = view.findViewById(R.id.btn_cancel);
        adContainer = view.findViewById(R.id.ad_container);
        // The same two buttons get opposite meanings per branch. Here confirm keeps the activity
        // open and cancel finishes it, which is the reverse of the rated branch.
        if (!RateHelper.isRateDone(getActivity())) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RateHelper.markRated(getActivity());
                    dismiss();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    getActivity().finish();
                }
            });
        } else {
            confirmButton.setText(R.string.sure_exit_app);
            cancelButton.setText(android.R.string.cancel);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    getActivity().finish();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            view.findViewById(R.id.rate_prompt_layout).setVisibility(View.GONE);
            String nativeAid = getArguments().getString("adUnitId");
            // An empty or missing ad unit id skips ad loading, leaving the container empty.
            if (!TextUtils.isEmpty(nativeAid)) {
                String providerName = AdManager.getInstance().getDefaultProviderName();
                // The channel checks run in a fixed order and the first true one replaces the
                // default provider. For example, a channel name containing both "facebook" and
                // "qq" selects the isFacebookChannel provider.
                if (AdSettings.getInstance().isFacebookChannel()) {
                    providerName = "facebook";
                } else if (AdSettings.getInstance().isXiaomi()) {
                    providerName = "xiaomi";
                } else if (AdSettings.getInstance().isTencentChannel()) {
                    providerName = "qq";
                }

                // Any failure while getting or configuring the loader is only printed, so the
                // dialog still works without an ad.
                try {
                    adLoader = AdManager.getInstance().getNativeAdFor(providerName, getActivity(), nativeAid);
                    adLoader.setPosition("exit_menu");
                    adLoader.setAdContainer(adContainer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
