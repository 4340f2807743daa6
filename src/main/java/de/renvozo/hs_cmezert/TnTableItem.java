/*
 * Plain holder for one tn row, filled by TnTable from a cursor: private fields for the id and six
 * text columns, each reached through a getter and a setter that store and return values with no
 * checks.
 */
package de.renvozo.hs_cmezert;

// this class contains the building blocks of a record in the tn sqlite-database
public class TnTableItem
{
    // class attributes
    private long id;

    /**
     * Text fields hold whatever was set, including null; TnTable sets "n/a" in every one of them
     * when no row matched.
     */
    private String project;

    private String lastname;

    private String firstname;

    private String salutation;

    private String title;

    private String barcode;

    // getter methods
    public long getid()
    {
        return (this.id);
    }

    public String getproject()
    {
        return (this.project);
    }

    public String getlastname()
    {
        return (this.lastname);
    }

    public String getfirstname()
    {
        return (this.firstname);
    }

    public String getsalutation()
    {
        return (this.salutation);
    }

    public String gettitle()
    {
        return (this.title);
    }

    public String getbarcode()
    {
        return (this.barcode);
    }

    // setter methods
    public void setid(long id)
    {
        this.id = id;
    }

    public void setproject(String project)
    {
        this.project = project;
    }

    public void setlastname(String lastname)
    {
        this.lastname = lastname;
    }

    public void setfirstname(String firstname)
    {
        this.firstname = firstname;
    }

    public void setsalutation(String salutation)
    {
        this.salutation = salutation;
    }

    public void settitle(String title)
    {
        this.title = title;
    }

    public void setbarcode(String barcode)
    {
        this.barcode = barcode;
    }

    // return tn data as string
    @Override
    public String toString()
    {
        // Shows only id, barcode and project; names, salutation and title are left out of the
        // text.
        return ("[ TnTableItem: "
            + " id=" + this.id
            + " Barcode: " + this.barcode
            + " project: " + this.project
            + "]");
    } // public String toString()
} // public class TnTableItem
