/* Stand-in for the ENOVIA host (stubs/): gives the PLM dictionary through its public interface. */
package com.dassault_systemes.iPLMDictionaryPublicItf;

import com.dassault_systemes.iPLMDictionary.core.implementation.IPLMCoreDictionaryImpl;

public class IPLMDictionaryPublicFactory
{
    public IPLMDictionaryPublicItf getDictionary() {
        return new IPLMCoreDictionaryImpl();
    }
}
