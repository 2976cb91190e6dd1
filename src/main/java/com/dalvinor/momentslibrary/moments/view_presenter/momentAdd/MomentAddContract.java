package com.dalvinor.momentslibrary.moments.view_presenter.momentAdd;

import com.dalvinor.momentslibrary.moments.model.Moment;

/**
 * The compose screen: MomentAddFragment is the view, MomentAddPresenterImpl the presenter.
 */
public interface MomentAddContract {

    interface MomentAddView {
        void setPresenter(Object presenter);
    }

    interface MomentAddPresenter {
        void start(Object arg);

        void publishMoment(Moment moment);

        void destroy();
    }
}
