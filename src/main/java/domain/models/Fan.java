/*
 * Final, serializable profile of a user that is identified by its id and Entity.Fan and shown with
 * a Fan photo. The constructor stores the given profile strings with no checks; the username
 * serves as the description, the sort key and the filter key. Only the status can change after
 * construction.
 */
package domain.models;

import com.google.common.base.Objects;

import images.PhotoObject;
import images.PhotoType;

public final class Fan extends EntityBase implements PhotoObject {
    private final String username;
    private final String firstname;
    private final String lastname;
    private final String email;
    private final String status_message;
    private final String city;
    private final String country;
    private final String dob;
    /**
     * The only non-final field; setFanStatus replaces it, and equality is unaffected because
     * EntityBase ties it to the id and type.
     */
    private String status;
    private final String image_50x50;
    private final String comment;
    private final String created_at;
    private final String request_id;

    public Fan(long _id, String _username, String _firstname, String _lastname, String _email, String _status_message, String _city, String _country, String _dob, String _status, String _image_50x50, String _comment, String _created_at, String _request_id) {
        super(_id, Entity.Fan);

        username = _username;
        firstname = _firstname;
        lastname = _lastname;
        email = _email;
        status_message = _status_message;
        city = _city;
        country = _country;
        dob = _dob;
        status = _status;
        image_50x50 = _image_50x50;
        comment = _comment;
        created_at = _created_at;
        request_id = _request_id;
    }

    @Override
    public PhotoType getPhotoType() {
        return PhotoType.Fan;
    }

    /**
     * Description, sort and filter strings all resolve to the username, so a null username makes
     * all three null.
     */
    @Override
    public String getDescription() {
        return getFanUsername();
    }

    public String getFanUsername() {
        return username;
    }

    public String getFanFirstname() {
        return firstname;
    }

    public String getFanLastname() {
        return lastname;
    }

    public String getFanCity(){
        return city;
    }

    public String getFanDob(){
        return dob;
    }

    public String getFanStatus(){
        return status;
    }

    public void setFanStatus(String _status){
        status = _status;
    }

    public String getFanComment(){
        return comment;
    }

    public String getRequest_id(){
        return request_id;
    }

    /**
     * Email, status message, country, the 50x50 image, the creation time and the request id are
     * otherwise exposed only through this string.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("username", username)
                .add("firstname", firstname)
                .add("lastname", lastname)
                .add("email", email)
                .add("status_message", status_message)
                .add("city", city)
                .add("country", country)
                .add("dob", dob)
                .add("status", status)
                .add("image_50x50", image_50x50)
                .add("comment", comment)
                .add("created_at", created_at)
                .add("request_id", request_id)
                .toString();
    }

    @Override
    public String getFilterableString() {
        return username;
    }


    @Override
    public String getSortString() {
        return username;
    }

}
