/* Stand-in for the ENOVIA host (stubs/): gives the core PLM dictionary. */
package com.dassault_systemes.iPLMDictionaryCoreItf;

import com.dassault_systemes.iPLMDictionary.core.implementation.IPLMCoreDictionaryImpl;

public class IPLMDictionaryCoreFactory
{
    public IPLMCoreDictionaryImpl getDictionary() {
        return new IPLMCoreDictionaryImpl();
    }
}
