/*
 * A background task that writes one User to the per-login user table, but only if the user is
 * dirty. It runs on the repository executor as an AsyncDbTask. Under the helper's write lock it
 * compiles a replace statement. It then compares the user's state and info hashes before and after
 * building their JSON, and also checks the user's change flags. Only when something differs does
 * it bind all thirteen columns, execute the statement, clear the flags and refresh
 * OnlineUserManager.
 */
package com.beltatra.db;

import android.database.sqlite.SQLiteStatement;

import com.beltatra.api.OnlineUserManager;
import com.beltatra.message.User;

public final class SaveSingleUserTask extends UserRepository.AsyncDbTask {
    final User user;
    final UserRepository owner;
    final UserRepository.Callback callback;

    public SaveSingleUserTask(UserRepository repository, User user) {
        // AsyncDbTask is an inner class of UserRepository, so its constructor needs this explicit
        // enclosing instance.
        repository.super();
        this.owner = repository;
        this.user = user;
        this.callback = null;
    }

    @Override
    protected final Object doInBackground() {
        com.beltatra.db.UserDatabaseHelper helper = this.owner.getDbHelper();
        // The lock is taken before the try block, and the finally below always releases it,
        // including when compiling or executing the statement throws.
        helper.lockWrite();


        SQLiteStatement statement = null;
        try {
            statement = helper.getWritableDatabase().
                    compileStatement("replace into user (userID,openID,userNumber,userSex,userPhoto,userInfo,userName,userPhone,userPinyin,userSign,userCompanySign,userPosition,userStates) values (?,?,?,?,?,?,?,?,?,?,?,?,?)");

            // The hashes are read before getStatesJson and getInfoJson are called. The comparison
            // below can only see a change if building the JSON refreshes statesMd5 or infoMd5, so
            // this order must stay.
            String oldStatesMd5 = this.user.statesMd5;
            String oldInfoMd5 = this.user.infoMd5;
            String
                    statesJson = this.user.getStatesJson(),
                    infoJson = this.user.getInfoJson();
            if (this.user.nameChanged || this.user.photoChanged || this.user.openIdChanged || this.user.pinyinChanged || this.user.signChanged || this.user.companySignChanged || this.user.sexChanged || !oldStatesMd5.equals(this.user.statesMd5) || !oldInfoMd5.equals(this.user.infoMd5)) {

                statement.bindLong(1, this.user.id);
                statement.bindString(2, this.user.getOpenId());
                statement.bindLong(3, this.user.number);
                statement.bindLong(4, this.user.getSex().value());
                statement.bindString(5, this.user.photo == null ? "" : this.user.photo);
                statement.bindString(6, infoJson);
                statement.bindString(7, this.user.getName());
                // The phone column holds one combined key built from tel, mobile and username;
                // UserRepository.getUserByPhone searches this key.
                statement.bindString(8, User.buildKey(this.user.getTel(), this.user.getMobile(), this.user.getUsername()));
                statement.bindString(9, this.user.getPinyin());
                statement.bindString(10, this.user.getSign());
                statement.bindString(11, this.user.getCompanySign());
                statement.bindDouble(12, this.user.position);
                statement.bindString(13, statesJson);
                statement.execute();
                // The flags are cleared only after execute returns normally. If the write throws,
                // the user stays dirty and a later save writes it again.
                this.user.nameChanged = false;
                this.user.photoChanged = false;
                this.user.openIdChanged = false;
                this.user.pinyinChanged = false;
                this.user.signChanged = false;
                this.user.companySignChanged = false;
                this.user.sexChanged = false;
                OnlineUserManager.getInstance().updateOnlineUsers(this.user);
            }
        } finally {
            if (statement != null) {
                statement.close();
            }
            helper.unlockWrite();
        }

        return null;
    }

    @Override
    protected final void onPostExecute() {
        if (this.callback != null) {
            this.callback.onDone();
        }

    }
}
