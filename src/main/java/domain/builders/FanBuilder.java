/*
 * Builds a Fan from chained setters, one per field, and requires only a username. Every other
 * field is passed through as given and may be null.
 */
package domain.builders;

import domain.exceptions.BuilderException;
import domain.models.Fan;

public class FanBuilder extends AbstractBuilder<Fan> {
    private long id;
    private String lastname;
    private String firstname;
    private String email;
    private String username;
    private String status_message;
    private String city;
    private String country;
    private String dob;
    private String status;
    private String image_50x50;
    private String comment;
    private String created_at;
    private String request_id;

    /**
     * The arguments follow a fixed order that differs from the field declaration order, with
     * username ahead of firstname and lastname. A new field must be placed at the matching
     * constructor position.
     */
    public Fan build() throws BuilderException {
        performValidation();
        return new Fan(
          id, username, firstname, lastname, email, status_message, city, country, dob, status, image_50x50, comment, created_at, request_id
        );
    }

    /**
     * No constructor calls reset, so id is 0 until the first reset and -1 afterwards. Without a
     * reset between builds, a second Fan inherits every value set for the first.
     */
    public void reset() {
        id = -1;
        username = null;
        firstname = null;
        lastname = null;
        email = null;
        status_message = null;
        city = null;
        country = null;
        dob = null;
        status = null;
        image_50x50 = null;
        comment = null;
        created_at = null;
        request_id = null;
    }

    @Override
    protected String validate() {
        // Only null is rejected, so an empty username still passes.
        return username == null ? "Username must not be null" : null;
    }

    public FanBuilder id(long id) {
        this.id = id;
        return this;
    }

    public FanBuilder username(String username) {
        this.username = username;
        return this;
    }

    public FanBuilder firstname(String firstname) {
        this.firstname = firstname;
        return this;
    }

    public FanBuilder lastname(String lastname) {
        this.lastname = lastname;
        return this;
    }

    public FanBuilder email(String email) {
        this.email = email;
        return this;
    }

    public FanBuilder status_message(String status_message) {
        this.status_message = status_message;
        return this;
    }

    public FanBuilder city(String city) {
        this.city = city;
        return this;
    }

    public FanBuilder country(String country) {
        this.country = country;
        return this;
    }

    public FanBuilder dob(String dob) {
        this.dob = dob;
        return this;
    }

    public FanBuilder status(String status) {
        this.status = status;
        return this;
    }

    public FanBuilder image_50x50(String image_50x50) {
        this.image_50x50 = image_50x50;
        return this;
    }

    public FanBuilder comment(String comment) {
        this.comment = comment;
        return this;
    }

    public FanBuilder created_at(String created_at) {
        this.created_at = created_at;
        return this;
    }

    public FanBuilder request_id(String request_id) {
        this.request_id = request_id;
        return this;
    }
}
