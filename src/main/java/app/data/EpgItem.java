package app.data;

import androidx.annotation.Nullable;

import app.bigbitmap.BitmapSource;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class EpgItem extends Program implements BitmapSource {

    public String rawUrl;

    public String header;
    public String subtitle;
    public String description;
    public String footer;

    public boolean hidden = false;
    public boolean visible = false;
    public boolean marked = false;
    public boolean selected;

    public Integer count;

    public String group;

    public String category;

    public int position;
    public int order;

    // Columns of the services table: alternative service, EPG and picon sources, service id and
    // the bouquet's row id
    public String altServiceRef;
    public String epgUrl;
    public String piconUrl;
    // Folder of the recordings a service plays, if it plays recordings
    public String recordPath;
    public String svcId;
    public int bqid;

    // Tvheadend channels: channel number as sent
    public String numberText;

    // Provider lists: a provider, or a service with the reference and row id of its provider
    public boolean isProvider;
    public String providerRef;
    public String providerId;

    public boolean isHidden() {
        return hidden;
    }

    @Override
    public void setServiceName(String serviceName) {
        // The service name lives in description, which getServiceName and toString return, and in
        // the serviceName field that the screens read.
        this.description = unescapeHtml(serviceName);
        super.setServiceName(serviceName);
    }

    @Override
    public void setServiceRef(String serviceRef) {
        this.rawUrl = serviceRef;
        // Hidden when the ref starts with "1:64:" or "1:832:", or the name starts with "####",
        // "====" or "----". A null ref is never hidden. Call setServiceName first, since the name
        // test reads description.
        this.hidden = rawUrl != null && (rawUrl.startsWith("1:64:") || rawUrl.startsWith("1:832:") ||
                (description != null && (description.startsWith("####") || description.startsWith("====") || description.startsWith("----"))));
    }

    @Override
    public String getServiceName() {
        return description;
    }

    public String getFooter() {
        return footer;
    }

    @Override
    public String getServiceRef() {
        // Only "%3A" is turned into ":"; rawUrl itself keeps the encoded form.
        return (rawUrl != null) ? rawUrl.replace("%3A", ":") : rawUrl;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Requires the exact class, so subclasses never equal an EpgItem.
        if (obj.getClass() != EpgItem.class) {
            return false;
        }
        final EpgItem rhs = (EpgItem) obj;
        final EqualsBuilder equalsBuilder = new EqualsBuilder();
        boolean superEquals = super.equals(obj);
        equalsBuilder.appendSuper(superEquals);
        // Keep these four fields the same as the ones hashed in hashCode.
        equalsBuilder.append(this.rawUrl, rhs.rawUrl);
        equalsBuilder.append(this.header, rhs.header);
        equalsBuilder.append(this.subtitle, rhs.subtitle);
        equalsBuilder.append(this.description, rhs.description);
        return equalsBuilder.isEquals();
    }

    @Override
    public int hashCode() {
        final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(17, 37);
        hashCodeBuilder.append(this.rawUrl);
        hashCodeBuilder.append(this.header);
        hashCodeBuilder.append(this.subtitle);
        hashCodeBuilder.append(this.description);
        return hashCodeBuilder.toHashCode();
    }

    @Override
    public String toString() {
        return description;
    }

}
