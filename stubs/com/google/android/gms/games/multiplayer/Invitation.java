// Stand-in for Play Games (a sign-in service and game server, not rebuilt here): an invitation to a
// room. It parcels as its id; the service finds it again by that id.
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

public class Invitation implements Parcelable {
    private final String mInvitationId;
    private final Participant mInviter;
    private final String mRoomId;

    public Invitation(String invitationId, Participant inviter, String roomId) {
        mInvitationId = invitationId;
        mInviter = inviter;
        mRoomId = roomId;
    }

    public String getInvitationId() {
        return mInvitationId;
    }

    public Participant getInviter() {
        return mInviter;
    }

    public String getRoomId() {
        return mRoomId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mInvitationId);
    }

    public static final Creator<Invitation> CREATOR = new Creator<Invitation>() {
        @Override
        public Invitation createFromParcel(Parcel source) {
            return Invitations.find(source.readString());
        }

        @Override
        public Invitation[] newArray(int size) {
            return new Invitation[size];
        }
    };
}
