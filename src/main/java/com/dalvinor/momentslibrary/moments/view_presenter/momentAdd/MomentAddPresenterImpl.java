package com.dalvinor.momentslibrary.moments.view_presenter.momentAdd;

import com.dalvinor.momentslibrary.moments.data.MomentManager;
import com.dalvinor.momentslibrary.moments.data.MomentsConfig;
import com.dalvinor.momentslibrary.moments.model.Moment;

/**
 * Hands a composed moment to MomentManager, which stores it at once and publishes it in the
 * background; the tags the screen offers come from the moments config.
 */
public final class MomentAddPresenterImpl implements MomentAddContract.MomentAddPresenter {
    MomentAddContract.MomentAddView view;

    public MomentAddPresenterImpl(MomentAddContract.MomentAddView view) {
        this.view = view;
        view.setPresenter(this);
    }

    @Override
    public void start(Object arg) {
        if (MomentManager.getInstance().getUserId() != null) {
            MomentsConfig.getInstance().fetchConfig();
        }
    }

    @Override
    public void publishMoment(Moment moment) {
        MomentManager.getInstance().publishMoment(moment, null);
    }

    @Override
    public void destroy() {
        view = null;
    }
}
