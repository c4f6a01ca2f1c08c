package playmusic.android.fragment.itunes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import playmusic.android.fragment.base.TrackedFragment;
import playmusic.android.model.Category;
import playmusic.android.widget.CountryAdapter;

public abstract class CountryListFragment extends TrackedFragment {
    // 国コード
    // DZ = Algeria
    // AR = Argentina
    // AU = Australia
    // AT = Austria
    // BE = Belgium
    // BR = Brazil
    // CA = Canada
    // CL = Chile
    // CO = Colombia
    // CZ = Czech Republic
    // DK = Denmark
    // EG = Egypt
    // FI = Finland
    // FR = France
    // DE = Germany
    // GH = Ghana
    // GB = Great Britain(UK)
    // GR = Greece
    // HK = Hongkong
    // HU = Hungary
    // IN = India
    // ID = Indonesia, Republic of
    // IE = Ireland
    // IL = Israel
    // IT = Italy
    // JP = Japan
    // JO = Jordan
    // KE = Kenya
    // MY = Malaysia
    // MX = Mexico
    // MA = Morocco
    // NL = Netherlands
    // NZ = New Zealand
    // NG = Nigeria
    // PE = Peru
    // PH = Philippines, Republic of the
    // PL = Poland
    // RU = Russia
    // SA = Saudi Arabia
    // SN = Senegal
    // SG = Singapore
    // ZA = South Africa
    // KR = South Korea
    // ES = Spain
    // SE = Sweden
    // CH = Switzerland
    // TW = Taiwan
    // TN = Tunisia
    // TR = Turkey
    // UG = Uganda
    // UA = Ukraine
    // AE = United Arab Emirates
    // US = USA
    // YE = Yemen
    public static final String COUNTRY_CODES = "DZ,AR,AU,AT,BE,BR,CA,CL,CO,CZ,DK,EG,FI,FR,DE,GH,GB,GR,HK,HU,IN,ID,IE,IL,IT,JP,JO,KE,MY,MX,MA,NL,NZ,NG,PE,PH,PL,RU,SA,SN,SG,ZA,KR,ES,SE,CH,TW,TN,TR,UG,UA,AE,US,YE";

    /**
     * Filled by loadCountries(); null until then, so indexOfDefaultCountry() must not run before
     * it.
     */
    protected List<Category> countries;
    protected CountryAdapter countryAdapter;

    /**
     * 国リストを読み込む
     */
    protected void loadCountries() {
        String[] countryCodes = COUNTRY_CODES.split(",");
        List<Category> countryItems = new ArrayList<>();
        for (int i = 0; i < countryCodes.length; i++) {
            String code = countryCodes[i];
            // Each country code doubles as a string resource name; getIdentifier returns 0 when no
            // such resource exists.
            int resId = getResources().getIdentifier(code, "string", getActivity().getPackageName());
            Category item = new Category();
            item.id = code;
            // Without a localized name the bare code is shown, so a new code in COUNTRY_CODES
            // never breaks the list.
            if (resId > 0) {
                item.name = getString(resId);
            } else {
                item.name = code;
            }
            countryItems.add(item);
        }
        // 国名で整列する
        Collections.sort(countryItems, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareNames((Category) o1, (Category) o2);
            }

            private int compareNames(Category country1, Category country2) {
                // Plain String.compareTo, so the order is by character code and case sensitive,
                // not locale-aware collation.
                return country1.name.compareTo(country2.name);
            }
        });

        countries = countryItems;

        countryAdapter = new CountryAdapter(getActivity(), countries);
    }

    /**
     * デフォルトの国を取得する
     */
    protected Category getDefaultCountry() {
        // Upper-cased with Locale.ENGLISH so codes match COUNTRY_CODES whatever the device locale.
        // An empty country gives an empty id that matches nothing.
        String countryCode = getResources().getConfiguration().locale.getCountry().toUpperCase(Locale.ENGLISH);
        Category defaultCountry = new Category();
        // Only the id is set; indexOfDefaultCountry relies on Category equality matching on id
        // alone.
        defaultCountry.id = countryCode;
        return defaultCountry;
    }

    /**
     * デフォルトの国のリスト上でのインデックスを返す
     */
    protected int indexOfDefaultCountry() {
        // Returns -1 when the device country is not in COUNTRY_CODES; callers must handle that.
        return countries.indexOf(getDefaultCountry());
    }

}
